// Stand-in for the IDE platform: where a component sits in a form's grid, how it fills its cell and how it may grow.
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

/**
 * Keeps a grid cell, spans, fill and size policies, and copies the three sizes, with -1 by -1 for
 * null; the anchor argument is dropped here, unlike the platform class, which keeps it.
 */
public final class GridConstraints {
  public static final int FILL_NONE = 0;
  public static final int FILL_HORIZONTAL = 1;
  public static final int FILL_VERTICAL = 2;
  public static final int FILL_BOTH = 3;
  public static final int SIZEPOLICY_FIXED = 0;
  public static final int SIZEPOLICY_CAN_SHRINK = 1;
  public static final int SIZEPOLICY_CAN_GROW = 2;
  public static final int SIZEPOLICY_WANT_GROW = 4;

  public final Dimension myMinimumSize;
  public final Dimension myPreferredSize;
  public final Dimension myMaximumSize;
  private final int row;
  private final int column;
  private final int rowSpan;
  private final int colSpan;
  private final int fill;
  private final int hSizePolicy;
  private final int vSizePolicy;

  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy, int vSizePolicy,
                         Dimension minimumSize, Dimension preferredSize, Dimension maximumSize) {
    this.row = row;
    this.column = column;
    this.rowSpan = rowSpan;
    this.colSpan = colSpan;
    this.fill = fill;
    this.hSizePolicy = hSizePolicy;
    this.vSizePolicy = vSizePolicy;
    myMinimumSize = minimumSize == null ? new Dimension(-1, -1) : new Dimension(minimumSize);
    myPreferredSize = preferredSize == null ? new Dimension(-1, -1) : new Dimension(preferredSize);
    myMaximumSize = maximumSize == null ? new Dimension(-1, -1) : new Dimension(maximumSize);
  }

  public int getRow() { return row; }

  public int getColumn() { return column; }

  public int getRowSpan() { return rowSpan; }

  public int getColSpan() { return colSpan; }

  public int getFill() { return fill; }

  public int getHSizePolicy() { return hSizePolicy; }

  public int getVSizePolicy() { return vSizePolicy; }
}
