// Stand-in for the terminal widget library: a terminal colour, by palette index or as RGB.
package com.jediterm.terminal;

import java.awt.Color;

public final class TerminalColor {
  private static final int[] BASE16 = {
    0x000000, 0xcd0000, 0x00cd00, 0xcdcd00, 0x0000ee, 0xcd00cd, 0x00cdcd, 0xe5e5e5,
    0x7f7f7f, 0xff0000, 0x00ff00, 0xffff00, 0x5c5cff, 0xff00ff, 0x00ffff, 0xffffff};

  private final int colorIndex;
  private final Color color;

  /** One of the 256 palette colours. */
  public TerminalColor(int colorIndex) {
    this.colorIndex = colorIndex;
    this.color = null;
  }

  public TerminalColor(int r, int g, int b) {
    this.colorIndex = -1;
    this.color = new Color(r, g, b);
  }

  /** -1 for an RGB colour. */
  public int getColorIndex() { return colorIndex; }

  /** The RGB value; palette colours are taken from the xterm palette. */
  public Color toColor() {
    if (color != null) return color;
    if (colorIndex < 16) return new Color(BASE16[colorIndex]);
    if (colorIndex < 232) {
      int i = colorIndex - 16;
      return new Color(level(i / 36), level(i / 6 % 6), level(i % 6));
    }
    int gray = 8 + (colorIndex - 232) * 10;
    return new Color(gray, gray, gray);
  }

  private static int level(int step) { return step == 0 ? 0 : 55 + step * 40; }
}
