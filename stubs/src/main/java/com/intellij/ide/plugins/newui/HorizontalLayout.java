// Stand-in for the IDE platform: lays components out side by side, at their preferred sizes, with a gap between them.
package com.intellij.ide.plugins.newui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

public class HorizontalLayout implements LayoutManager {
  private final int gap;

  public HorizontalLayout(int gap) { this.gap = gap; }

  @Override public void addLayoutComponent(String name, Component comp) { }

  @Override public void removeLayoutComponent(Component comp) { }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    int along = 0, across = 0;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension d = c.getPreferredSize();
      along += (along > 0 ? gap : 0) + d.width;
      across = Math.max(across, d.height);
    }
    return new Dimension(along, across);
  }

  @Override public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }

  @Override
  public void layoutContainer(Container parent) {
    int at = 0;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension d = c.getPreferredSize();
      c.setBounds(at, 0, d.width, parent.getHeight());
      at += d.width + gap;
    }
  }
}
