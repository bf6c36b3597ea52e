// Stand-in for the IDE platform: text attributes made of several keys laid over each other.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;

public final class LayeredTextAttributes extends TextAttributes {
  private final TextAttributesKey[] keys;

  public LayeredTextAttributes(TextAttributesKey[] keys) { this.keys = keys; }

  public TextAttributesKey[] getKeys() { return keys; }
}
