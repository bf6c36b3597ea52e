// Stand-in for the IDE platform: a layout that centres its only child.
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

public final class SingleComponentCenteringLayout implements LayoutManager {
  @Override public void addLayoutComponent(String name, Component comp) { }
  @Override public void removeLayoutComponent(Component comp) { }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    return parent.getComponentCount() == 0 ? new Dimension() : parent.getComponent(0).getPreferredSize();
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return parent.getComponentCount() == 0 ? new Dimension() : parent.getComponent(0).getMinimumSize();
  }

  @Override
  public void layoutContainer(Container parent) {
    if (parent.getComponentCount() == 0) return;
    Component child = parent.getComponent(0);
    Dimension size = child.getPreferredSize();
    int w = Math.min(size.width, parent.getWidth());
    int h = Math.min(size.height, parent.getHeight());
    child.setBounds((parent.getWidth() - w) / 2, (parent.getHeight() - h) / 2, w, h);
  }
}
