// Stand-in for the IDE platform: a flow layout going top to bottom, each component as wide as the container.
package com.intellij.openapi.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

public class VerticalFlowLayout extends FlowLayout {
  public VerticalFlowLayout() { this(5, 5); }

  public VerticalFlowLayout(int hGap, int vGap) { super(LEFT, hGap, vGap); }

  @Override
  public Dimension preferredLayoutSize(Container target) {
    Insets insets = target.getInsets();
    int width = 0, height = 0;
    for (Component c : target.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension d = c.getPreferredSize();
      width = Math.max(width, d.width);
      height += d.height + getVgap();
    }
    return new Dimension(width + insets.left + insets.right + 2 * getHgap(), height + insets.top + insets.bottom + getVgap());
  }

  @Override
  public Dimension minimumLayoutSize(Container target) { return preferredLayoutSize(target); }

  @Override
  public void layoutContainer(Container target) {
    Insets insets = target.getInsets();
    int y = insets.top + getVgap();
    int width = target.getWidth() - insets.left - insets.right - 2 * getHgap();
    for (Component c : target.getComponents()) {
      if (!c.isVisible()) continue;
      int height = c.getPreferredSize().height;
      c.setBounds(insets.left + getHgap(), y, width, height);
      y += height + getVgap();
    }
  }
}
