// Stand-in for the IDE platform: turns hover popups in editors off and on, per holder, and tells its listeners.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EditorMouseHoverPopupControl {
  private static final EditorMouseHoverPopupControl instance = new EditorMouseHoverPopupControl();
  /**
   * Nothing in this stub tells these listeners; the platform does on each switch.
   */
  private final List<PopupsDisabledListener> listeners = new CopyOnWriteArrayList<>();

  public static EditorMouseHoverPopupControl getInstance() { return instance; }

  public void addListener(PopupsDisabledListener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }

  @FunctionalInterface
  public interface PopupsDisabledListener {
    void popupsDisabledChanged(Object holder, boolean isDisabled);
  }
}
