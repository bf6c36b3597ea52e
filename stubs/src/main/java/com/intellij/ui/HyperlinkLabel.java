// Stand-in for the IDE platform: a label with a hyperlink; clicking it tells the hyperlink listeners.
package com.intellij.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HyperlinkLabel extends HighlightableComponent {
  private final List<HyperlinkListener> listeners = new CopyOnWriteArrayList<>();

  public HyperlinkLabel() { this(""); }

  public HyperlinkLabel(String text) { setHyperlinkText(text); }

  public void setHyperlinkText(String text) { setText(text); }

  public void addHyperlinkListener(HyperlinkListener listener) { listeners.add(listener); }

  public void removeHyperlinkListener(HyperlinkListener listener) { listeners.remove(listener); }

  /** Acts as a click on the link. */
  public void doClick() {
    HyperlinkEvent event = new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, getText());
    for (HyperlinkListener listener : listeners) listener.hyperlinkUpdate(event);
  }
}
