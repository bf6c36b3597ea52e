// Stand-in for the IDE platform: style and colours of a fragment of text in a list or tree.
package com.intellij.ui;

import java.awt.Color;

public final class SimpleTextAttributes {
  public static final int STYLE_PLAIN = 0;
  public static final int STYLE_BOLD = 1;
  public static final int STYLE_ITALIC = 2;
  public static final int STYLE_STRIKEOUT = 4;
  public static final int STYLE_WAVED = 8;
  public static final int STYLE_UNDERLINE = 16;
  public static final int STYLE_BOLD_DOTTED_LINE = 32;
  public static final int STYLE_SEARCH_MATCH = 64;
  public static final int STYLE_SMALLER = 128;
  public static final int STYLE_OPAQUE = 256;

  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);

  private final Color bgColor;
  private final Color fgColor;
  private final Color waveColor;
  private final int style;

  public SimpleTextAttributes(int style, Color fgColor) { this(null, fgColor, null, style); }

  public SimpleTextAttributes(Color bgColor, Color fgColor, Color waveColor, int style) {
    this.bgColor = bgColor;
    this.fgColor = fgColor;
    this.waveColor = waveColor;
    this.style = style;
  }

  /** The same colours; the font type gives bold and italic (Font.BOLD and Font.ITALIC match STYLE_BOLD and STYLE_ITALIC). */
  public static SimpleTextAttributes fromTextAttributes(com.intellij.openapi.editor.markup.TextAttributes attributes) {
    if (attributes == null) return REGULAR_ATTRIBUTES;
    // Drops the effect; the platform maps the effect type to strikeout, underline or wave style
    // bits and keeps the effect colour.
    return new SimpleTextAttributes(attributes.getBackgroundColor(), attributes.getForegroundColor(), null,
                                    attributes.getFontType() & (STYLE_BOLD | STYLE_ITALIC));
  }

  public Color getBgColor() { return bgColor; }
  public Color getFgColor() { return fgColor; }
  public Color getWaveColor() { return waveColor; }
  public int getStyle() { return style; }
  /** The bold and italic bits, as a font's style (Font.BOLD, Font.ITALIC). */
  public int getFontStyle() { return style & (STYLE_BOLD | STYLE_ITALIC); }
  public boolean isBold() { return (style & STYLE_BOLD) != 0; }
  public boolean isItalic() { return (style & STYLE_ITALIC) != 0; }
}
