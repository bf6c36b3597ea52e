// Stand-in for the IDE platform: colours and font style of text.
package com.intellij.openapi.editor.markup;

import java.awt.Color;

/**
 * Unlike the platform's class, equals here compares identity, not colours.
 */
public class TextAttributes {
  private Color foregroundColor;
  private Color backgroundColor;
  private int fontType;

  public TextAttributes() { }

  public TextAttributes(Color foregroundColor, Color backgroundColor, int fontType) {
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
    this.fontType = fontType;
  }

  public Color getForegroundColor() { return foregroundColor; }

  public void setForegroundColor(Color color) { foregroundColor = color; }

  public Color getBackgroundColor() { return backgroundColor; }

  public void setBackgroundColor(Color color) { backgroundColor = color; }

  public int getFontType() { return fontType; }

  public void setFontType(int type) { fontType = type; }
}
