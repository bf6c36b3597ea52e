// Stand-in for the IDE platform: a label drawn as a link; clicking it hands its data to the link listener.
package com.intellij.ui.components.labels;

import javax.swing.Icon;
import javax.swing.JLabel;

public class LinkLabel<T> extends JLabel {
  /** Hears a click on the link. */
  public interface Listener<T> {
    void linkSelected(LinkLabel<T> source, T linkData);
  }

  private Listener<T> listener;
  private T linkData;

  public LinkLabel(String text, Icon icon) { super(text, icon, LEFT); }

  public LinkLabel(String text, Icon icon, Listener<T> listener, T linkData) {
    this(text, icon);
    setListener(listener, linkData);
  }

  public void setListener(Listener<T> listener, T linkData) {
    this.listener = listener;
    this.linkData = linkData;
  }

  /** Acts as a click on the link. */
  public void doClick() {
    if (listener != null) listener.linkSelected(this, linkData);
  }
}
