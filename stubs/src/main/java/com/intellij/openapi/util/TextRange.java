// Stand-in for the IDE platform: an immutable range of text offsets, end exclusive.
package com.intellij.openapi.util;

public class TextRange implements Segment {
  public static final TextRange EMPTY_RANGE = new TextRange(0, 0);
  private final int startOffset;
  private final int endOffset;

  public TextRange(int startOffset, int endOffset) {
    if (startOffset > endOffset) throw new IllegalArgumentException("Invalid range: " + startOffset + ".." + endOffset);
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  public static TextRange create(int startOffset, int endOffset) { return new TextRange(startOffset, endOffset); }

  public static TextRange from(int offset, int length) { return new TextRange(offset, offset + length); }

  @Override
  public int getStartOffset() { return startOffset; }

  @Override
  public int getEndOffset() { return endOffset; }

  public int getLength() { return endOffset - startOffset; }

  public boolean isEmpty() { return startOffset == endOffset; }

  public boolean contains(int offset) { return startOffset <= offset && offset < endOffset; }

  public boolean containsOffset(int offset) { return startOffset <= offset && offset <= endOffset; }

  public boolean contains(Segment range) { return startOffset <= range.getStartOffset() && range.getEndOffset() <= endOffset; }

  public boolean intersects(Segment range) { return startOffset <= range.getEndOffset() && range.getStartOffset() <= endOffset; }

  public String substring(String text) { return text.substring(startOffset, endOffset); }

  public TextRange shiftRight(int delta) { return delta == 0 ? this : new TextRange(startOffset + delta, endOffset + delta); }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextRange && ((TextRange)o).startOffset == startOffset && ((TextRange)o).endOffset == endOffset;
  }

  @Override
  public int hashCode() { return startOffset * 31 + endOffset; }

  @Override
  public String toString() { return "(" + startOffset + "," + endOffset + ")"; }
}
