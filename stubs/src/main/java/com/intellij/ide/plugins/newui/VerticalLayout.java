// Stand-in for the IDE platform: lays components out one below the other, at their preferred sizes, with a gap between them.
package com.intellij.ide.plugins.newui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

public class VerticalLayout implements LayoutManager {
  private final int gap;

  public VerticalLayout(int gap) { this.gap = gap; }

  @Override public void addLayoutComponent(String name, Component comp) { }

  @Override public void removeLayoutComponent(Component comp) { }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    int along = 0, across = 0;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension d = c.getPreferredSize();
      along += (along > 0 ? gap : 0) + d.height;
      across = Math.max(across, d.width);
    }
    return new Dimension(across, along);
  }

  @Override public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }

  @Override
  public void layoutContainer(Container parent) {
    int at = 0;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension d = c.getPreferredSize();
      c.setBounds(0, at, parent.getWidth(), d.height);
      at += d.height + gap;
    }
  }
}
