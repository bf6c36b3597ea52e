// Stand-in for the IDE platform: a component whose state the host saves and hands back when it is created again.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  /** The state to save; null saves nothing. */
  T getState();

  void loadState(T state);

  /** Called instead of loadState when nothing was saved. */
  default void noStateLoaded() { }
}
