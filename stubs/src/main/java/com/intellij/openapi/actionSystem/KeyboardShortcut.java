// Stand-in for the IDE platform: a one- or two-stroke keyboard shortcut.
package com.intellij.openapi.actionSystem;

import java.util.Objects;
import javax.swing.KeyStroke;

public final class KeyboardShortcut extends Shortcut {
  private final KeyStroke firstKeyStroke;
  private final KeyStroke secondKeyStroke;

  public KeyboardShortcut(KeyStroke firstKeyStroke, KeyStroke secondKeyStroke) {
    this.firstKeyStroke = firstKeyStroke;
    this.secondKeyStroke = secondKeyStroke;
  }

  public KeyStroke getFirstKeyStroke() { return firstKeyStroke; }

  public KeyStroke getSecondKeyStroke() { return secondKeyStroke; }

  @Override
  public boolean isKeyboard() { return true; }

  @Override
  public boolean equals(Object o) {
    return o instanceof KeyboardShortcut && firstKeyStroke.equals(((KeyboardShortcut)o).firstKeyStroke) &&
           Objects.equals(secondKeyStroke, ((KeyboardShortcut)o).secondKeyStroke);
  }

  @Override
  public int hashCode() { return Objects.hash(firstKeyStroke, secondKeyStroke); }

  @Override
  public String toString() { return secondKeyStroke == null ? firstKeyStroke.toString() : firstKeyStroke + ", " + secondKeyStroke; }
}
