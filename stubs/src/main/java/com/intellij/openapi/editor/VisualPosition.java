// Stand-in for the IDE platform: a line and column on screen (the same as the logical ones here: no folding or soft wraps are laid out).
package com.intellij.openapi.editor;

public class VisualPosition {
  public final int line;
  public final int column;

  public VisualPosition(int line, int column) {
    this.line = line;
    this.column = column;
  }

  @Override
  public boolean equals(Object o) { return o instanceof VisualPosition p && p.line == line && p.column == column; }

  @Override
  public int hashCode() { return 31 * line + column; }
}
