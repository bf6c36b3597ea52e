// Stand-in for the IDE platform: the grid layout of forms: components placed in cells by their constraints, cells shared out evenly.
package com.intellij.uiDesigner.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Places each component over its spanned cells, with every row and column the same size, so a
 * 2-column span in a 200-pixel-wide, 4-column grid gets 100 pixels; the platform manager also
 * applies fill, anchor, size policies and gaps, which are ignored here, and minimum size here
 * equals the preferred size.
 */
public final class GridLayoutManager implements LayoutManager2 {
  private final int rowCount;
  private final int columnCount;
  private final Map<Component, GridConstraints> constraints = new HashMap<>();

  public GridLayoutManager(int rowCount, int columnCount) {
    this.rowCount = rowCount;
    this.columnCount = columnCount;
  }

  public int getRowCount() { return rowCount; }

  public int getColumnCount() { return columnCount; }

  public GridConstraints getConstraintsForComponent(Component component) { return constraints.get(component); }

  @Override
  public void addLayoutComponent(Component comp, Object constraint) {
    if (!(constraint instanceof GridConstraints gc)) throw new IllegalArgumentException("GridConstraints expected: " + constraint);
    constraints.put(comp, gc);
  }

  @Override
  public void addLayoutComponent(String name, Component comp) { throw new IllegalArgumentException("GridConstraints expected for " + comp); }

  @Override
  public void removeLayoutComponent(Component comp) { constraints.remove(comp); }

  /** Every cell as large as the largest preferred size per cell. */
  @Override
  public Dimension preferredLayoutSize(Container parent) {
    int cellWidth = 0, cellHeight = 0;
    for (Map.Entry<Component, GridConstraints> e : constraints.entrySet()) {
      Dimension d = e.getKey().getPreferredSize();
      cellWidth = Math.max(cellWidth, d.width / Math.max(1, e.getValue().getColSpan()));
      cellHeight = Math.max(cellHeight, d.height / Math.max(1, e.getValue().getRowSpan()));
    }
    Insets insets = parent.getInsets();
    return new Dimension(cellWidth * columnCount + insets.left + insets.right, cellHeight * rowCount + insets.top + insets.bottom);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }

  @Override
  public Dimension maximumLayoutSize(Container target) { return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE); }

  @Override
  public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    double cellWidth = (parent.getWidth() - insets.left - insets.right) / (double)Math.max(1, columnCount);
    double cellHeight = (parent.getHeight() - insets.top - insets.bottom) / (double)Math.max(1, rowCount);
    for (Map.Entry<Component, GridConstraints> e : constraints.entrySet()) {
      GridConstraints c = e.getValue();
      e.getKey().setBounds(insets.left + (int)(c.getColumn() * cellWidth), insets.top + (int)(c.getRow() * cellHeight),
                           (int)(c.getColSpan() * cellWidth), (int)(c.getRowSpan() * cellHeight));
    }
  }

  @Override
  public float getLayoutAlignmentX(Container target) { return 0.5f; }

  @Override
  public float getLayoutAlignmentY(Container target) { return 0.5f; }

  @Override
  public void invalidateLayout(Container target) { }
}
