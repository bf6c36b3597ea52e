// Stand-in for the IDE platform: Swing helpers.
package com.intellij.util;

import java.awt.Component;
import javax.swing.SwingUtilities;

public final class IJSwingUtilities {
  private IJSwingUtilities() { }

  /** Makes the component and its children take the current look and feel. */
  public static void updateComponentTreeUI(Component c) {
    if (c != null) SwingUtilities.updateComponentTreeUI(c);
  }
}
