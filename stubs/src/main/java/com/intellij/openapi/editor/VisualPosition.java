// Stand-in for the IDE platform: a line and column on screen (the same as the logical ones here: no folding or soft wraps are laid out).
package com.intellij.openapi.editor;

public class VisualPosition {
  public final int line;
  public final int column;
  /** Whether the position sticks to the character after it rather than the one before. */
  public final boolean leansForward;

  public VisualPosition(int line, int column) { this(line, column, false); }

  public VisualPosition(int line, int column, boolean leansForward) {
    this.line = line;
    this.column = column;
    this.leansForward = leansForward;
  }

  @Override
  public boolean equals(Object o) { return o instanceof VisualPosition p && p.line == line && p.column == column && p.leansForward == leansForward; }

  @Override
  public int hashCode() { return 31 * line + column; }
}
