// Stand-in for the IDE platform: Swing helpers (marks that make a headless component count as showing or focused, parents, colours).
package com.intellij.util.ui;

import com.intellij.util.containers.JBIterable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class UIUtil {
  public static final String LINE = "\n";
  private static final String SHOWING = "UIUtil.showing";
  private static final String FOCUSED = "UIUtil.focused";
  private static final String FOSTER_PARENT = "UIUtil.fosterParent";

  /** Marks the component as showing although it is in no visible window. */
  public static void markAsShowing(JComponent component, boolean value) { component.putClientProperty(SHOWING, value ? Boolean.TRUE : null); }

  public static void markAsFocused(JComponent component, boolean value) { component.putClientProperty(FOCUSED, value ? Boolean.TRUE : null); }

  /** Showing for real, or marked as showing together with all its parents (foster parents count). */
  public static boolean isShowing(Component component) {
    if (component.isShowing()) return true;
    for (Component c : uiParents(component, false)) {
      if (c instanceof JComponent && ((JComponent)c).getClientProperty(SHOWING) == Boolean.TRUE) return true;
      if (!c.isVisible()) return false;
    }
    return false;
  }

  /** Gives a component outside any hierarchy a parent to be looked up through (data contexts, showing state). */
  public static void setFosterParent(JComponent component, Component parent) { component.putClientProperty(FOSTER_PARENT, parent); }

  /** A window's foster parent comes before its owner. */
  public static void setFosterParent(Window window, Component parent) {
    if (window instanceof RootPaneContainer) setFosterParent(((RootPaneContainer)window).getRootPane(), parent);
  }

  /** The component (unless strict) and its parents, up through foster parents; none for no component. */
  public static JBIterable<Component> uiParents(Component component, boolean strict) {
    List<Component> result = new ArrayList<>();
    for (Component c = strict && component != null ? uiParent(component) : component; c != null; c = uiParent(c)) result.add(c);
    return new JBIterable<>(result);
  }

  private static Component uiParent(Component c) {
    if (c instanceof Window && c instanceof RootPaneContainer &&
        ((RootPaneContainer)c).getRootPane().getClientProperty(FOSTER_PARENT) instanceof Component foster) return foster;
    Container parent = c.getParent();
    if (parent != null) return parent;
    return c instanceof JComponent && ((JComponent)c).getClientProperty(FOSTER_PARENT) instanceof Component
           ? (Component)((JComponent)c).getClientProperty(FOSTER_PARENT) : null;
  }

  public static boolean isAncestor(Component ancestor, Component descendant) {
    return descendant != null && uiParents(descendant, false).toList().contains(ancestor);
  }

  public static Component getDeepestComponentAt(Component parent, int x, int y) { return SwingUtilities.getDeepestComponentAt(parent, x, y); }

  public static void invokeLaterIfNeeded(Runnable runnable) { EdtInvocationManager.invokeLaterIfNeeded(runnable); }

  /**
   * focused is ignored here; the platform gives another colour for an unfocused list or tree.
   */
  public static Color getListSelectionBackground(boolean focused) { return color("List.selectionBackground", new Color(0x2F65CA)); }

  public static Color getTreeSelectionBackground(boolean focused) { return color("Tree.selectionBackground", new Color(0x2F65CA)); }

  public static Icon getWarningIcon() { return UIManager.getIcon("OptionPane.warningIcon"); }

  private static Color color(String key, Color fallback) {
    Color c = UIManager.getColor(key);
    return c != null ? c : fallback;
  }
}
