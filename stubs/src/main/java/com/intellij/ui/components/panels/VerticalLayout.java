// Stand-in for the IDE platform: a layout stacking its components top to bottom at their preferred heights, with a gap between.
package com.intellij.ui.components.panels;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

public class VerticalLayout implements LayoutManager2 {
  private final int gap;
  private final List<Component> components = new ArrayList<>();

  public VerticalLayout(int gap) { this.gap = gap; }

  /** The components laid out, in order. */
  public List<Component> getComponents() { return new ArrayList<>(components); }

  /**
   * The constraints are ignored and each component joins one top-down list, unlike the platform
   * layout, which also places TOP, CENTER and BOTTOM groups.
   */
  @Override
  public void addLayoutComponent(Component comp, Object constraints) { components.add(comp); }

  @Override
  public void addLayoutComponent(String name, Component comp) { components.add(comp); }

  @Override
  public void removeLayoutComponent(Component comp) { components.remove(comp); }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    Insets insets = parent.getInsets();
    int width = 0, height = 0, visible = 0;
    for (Component c : components) {
      if (!c.isVisible()) continue;
      Dimension d = c.getPreferredSize();
      width = Math.max(width, d.width);
      height += d.height;
      visible++;
    }
    return new Dimension(width + insets.left + insets.right, height + Math.max(0, visible - 1) * gap + insets.top + insets.bottom);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }

  @Override
  public Dimension maximumLayoutSize(Container target) { return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE); }

  @Override
  public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    int y = insets.top, width = parent.getWidth() - insets.left - insets.right;
    for (Component c : components) {
      if (!c.isVisible()) continue;
      int height = c.getPreferredSize().height;
      c.setBounds(insets.left, y, width, height);
      y += height + gap;
    }
  }

  @Override
  public float getLayoutAlignmentX(Container target) { return 0; }

  @Override
  public float getLayoutAlignmentY(Container target) { return 0; }

  @Override
  public void invalidateLayout(Container target) { }
}
