// Stand-in for the IDE platform: component helpers.
package com.intellij.ui;

import com.intellij.util.ui.UIUtil;
import java.awt.Component;
import java.awt.Window;
import javax.swing.SwingUtilities;

public final class ComponentUtil {
  public static Window getWindow(Component component) {
    if (component == null) return null;
    return component instanceof Window ? (Window)component : SwingUtilities.getWindowAncestor(component);
  }

  /**
   * checkTopLevel is ignored here, unlike in the platform.
   */
  public static boolean isShowing(Component component, boolean checkTopLevel) { return UIUtil.isShowing(component); }
}
