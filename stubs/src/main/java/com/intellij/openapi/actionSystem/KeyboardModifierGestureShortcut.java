// Stand-in for the IDE platform: a shortcut made of a modifier gesture (double click, hold).
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public final class KeyboardModifierGestureShortcut extends Shortcut {
  private final KeyStroke stroke;
  private final KeyboardGestureAction.ModifierType type;

  public KeyboardModifierGestureShortcut(KeyStroke stroke, KeyboardGestureAction.ModifierType type) {
    this.stroke = stroke;
    this.type = type;
  }

  public KeyStroke getStroke() { return stroke; }

  public KeyboardGestureAction.ModifierType getType() { return type; }

  @Override
  public boolean isKeyboard() { return true; }
}
