// Stand-in for the IDE platform: UI scaling, panels and theme colours.
package com.intellij.util.ui;

import com.intellij.util.ui.components.BorderLayoutPanel;
import java.awt.Color;
import javax.swing.JComponent;

public final class JBUI {
  /**
   * Unscaled here; the platform multiplies by the UI scale.
   */
  public static int scale(int value) { return value; }

  public static final class Panels {
    public static BorderLayoutPanel simplePanel(JComponent content) { return new BorderLayoutPanel().addToCenter(content); }
  }

  public static final class CurrentTheme {
    public static final class List {
      public static final Color FOREGROUND = new Color(0x000000);
    }
  }
}
