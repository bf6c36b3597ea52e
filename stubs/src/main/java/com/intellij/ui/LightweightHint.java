// Stand-in for the IDE platform: a small hint around a component; none can be shown headless, so it keeps whether it is shown and tells its listeners when hidden.
package com.intellij.ui;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;

public class LightweightHint {
  private final JComponent component;
  private final List<HintListener> listeners = new CopyOnWriteArrayList<>();
  private boolean visible;

  public LightweightHint(JComponent component) { this.component = component; }

  public JComponent getComponent() { return component; }

  /** Shows the hint at a point of the parent component. */
  public void show(JComponent parentComponent, int x, int y, JComponent focusBackComponent, HintHint hintInfo) { visible = true; }

  public boolean isVisible() { return visible; }

  public void hide() { hide(false); }

  public void hide(boolean ok) {
    if (!visible) return;
    visible = false;
    EventObject event = new EventObject(this);
    for (HintListener listener : listeners) listener.hintHidden(event);
  }

  public void addHintListener(HintListener listener) { listeners.add(listener); }

  public void removeHintListener(HintListener listener) { listeners.remove(listener); }
}
