// Stand-in for the IDE platform: a named set of text styles and colours.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;
import java.awt.Color;

public interface EditorColorsScheme {
  String getName();

  TextAttributes getAttributes(TextAttributesKey key);

  Color getColor(ColorKey key);

  float getEditorFontSize2D();
}
