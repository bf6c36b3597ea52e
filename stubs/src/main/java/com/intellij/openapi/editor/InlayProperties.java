// Stand-in for the IDE platform: the placing options of an inlay.
package com.intellij.openapi.editor;

public final class InlayProperties {
  private int priority;
  private boolean showWhenFolded;
  private boolean showAbove;

  /** For a block inlay: above its line rather than below. */
  public InlayProperties showAbove(boolean showAbove) {
    this.showAbove = showAbove;
    return this;
  }

  public boolean isShowAbove() { return showAbove; }

  public int getPriority() { return priority; }

  public boolean isShowWhenFolded() { return showWhenFolded; }
}
