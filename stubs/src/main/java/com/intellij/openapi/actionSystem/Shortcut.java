// Stand-in for the IDE platform: a shortcut (keyboard, gesture, mouse).
package com.intellij.openapi.actionSystem;

public abstract class Shortcut {
  public abstract boolean isKeyboard();
}
