// Stand-in for the IDE platform: the placing options of an inlay.
package com.intellij.openapi.editor;

public final class InlayProperties {
  private int priority;
  private boolean showWhenFolded;

  public int getPriority() { return priority; }

  public boolean isShowWhenFolded() { return showWhenFolded; }
}
