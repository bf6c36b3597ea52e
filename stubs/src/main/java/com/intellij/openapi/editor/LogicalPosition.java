// Stand-in for the IDE platform: a line and column in a document.
package com.intellij.openapi.editor;

public class LogicalPosition {
  public final int line;
  public final int column;
  /** Whether the position sticks to the character after it rather than the one before. */
  public final boolean leansForward;

  public LogicalPosition(int line, int column) { this(line, column, false); }

  /**
   * Accepts negative values, unlike the platform, which throws.
   */
  public LogicalPosition(int line, int column, boolean leansForward) {
    this.line = line;
    this.column = column;
    this.leansForward = leansForward;
  }

  @Override
  public boolean equals(Object o) { return o instanceof LogicalPosition p && p.line == line && p.column == column && p.leansForward == leansForward; }

  @Override
  public int hashCode() { return 31 * line + column; }

  @Override
  public String toString() { return "LogicalPosition: (" + line + ", " + column + ")"; }
}
