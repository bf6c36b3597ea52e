// Stand-in for the IDE platform: a colour with a light and a dark variant; named colours come from the Swing defaults.
package com.intellij.ui;

import java.awt.Color;
import javax.swing.UIManager;

public class JBColor extends Color {
  private final Color dark;

  public JBColor(Color regular, Color dark) {
    // This stub always uses the light value, while the platform switches to the dark variant under
    // a dark theme.
    super(regular.getRGB(), regular.getAlpha() != 255);
    this.dark = dark;
  }

  public JBColor(int rgb, int darkRgb) { this(new Color(rgb), new Color(darkRgb)); }

  public Color getDarkVariant() { return dark; }

  /** The colour the look and feel defines under the name, else the given default. */
  public static Color namedColor(String propertyName, Color defaultColor) {
    Color c = UIManager.getColor(propertyName);
    return c != null ? c : defaultColor;
  }
}
