// Stand-in for the IDE platform: the look of hints and what a hint component shows.
package com.intellij.codeInsight.hint;

import com.intellij.ui.JBColor;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import java.awt.Color;
import java.awt.Component;

public final class HintUtil {
  private HintUtil() { }

  /**
   * The colours are fixed here, while the platform takes the information colour from the editor
   * colour scheme.
   */
  public static Color getInformationColor() { return new JBColor(new Color(0xF7F7F7), new Color(0x4B4D4D)); }

  /** The text of the first label or text pane in the hint, depth first. */
  public static String getHintLabel(JComponent hintComponent) {
    Component c = find(hintComponent, true);
    return c instanceof JLabel label ? label.getText() : c instanceof JEditorPane pane ? pane.getText() : null;
  }

  /** The icon of the first label with an icon in the hint, depth first. */
  public static Icon getHintIcon(JComponent hintComponent) {
    Component c = find(hintComponent, false);
    return c instanceof JLabel label ? label.getIcon() : null;
  }

  private static Component find(Component c, boolean text) {
    if (text && (c instanceof JLabel l && l.getText() != null || c instanceof JEditorPane)) return c;
    if (!text && c instanceof JLabel l && l.getIcon() != null) return c;
    if (c instanceof java.awt.Container container) {
      for (Component child : container.getComponents()) {
        Component found = find(child, text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
