// Stand-in for the IDE platform: the layout of a popup that stacks its parts top to bottom.
package com.intellij.openapi.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class CombinedPopupLayout implements LayoutManager {
  @Override
  public void addLayoutComponent(String name, Component comp) { }

  @Override
  public void removeLayoutComponent(Component comp) { }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    Dimension result = new Dimension();
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension d = c.getPreferredSize();
      result.width = Math.max(result.width, d.width);
      result.height += d.height;
    }
    Insets insets = parent.getInsets();
    result.width += insets.left + insets.right;
    result.height += insets.top + insets.bottom;
    return result;
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }

  @Override
  public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    int y = insets.top;
    int width = parent.getWidth() - insets.left - insets.right;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      int height = c.getPreferredSize().height;
      c.setBounds(insets.left, y, width, height);
      y += height;
    }
  }
}
