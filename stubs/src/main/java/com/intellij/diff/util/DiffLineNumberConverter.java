// Stand-in for the IDE platform: line numbers of a diff side, which may differ from the document's lines.
package com.intellij.diff.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LineNumberConverter;
import java.util.function.IntUnaryOperator;

public class DiffLineNumberConverter implements LineNumberConverter {
  private final IntUnaryOperator lineToNumber;

  /** Maps a 0-based line to its shown number, or to -1 for none; null for the document's own numbering. */
  public DiffLineNumberConverter(IntUnaryOperator lineToNumber) { this.lineToNumber = lineToNumber; }

  public boolean hasCustomLineNumbers() { return lineToNumber != null; }

  @Override
  public Integer convert(Editor editor, int lineNumber) {
    int number = lineToNumber == null ? lineNumber : lineToNumber.applyAsInt(lineNumber);
    return number < 0 ? null : number + 1;
  }

  @Override
  public Integer getMaxLineNumber(Editor editor) { return convert(editor, editor.getDocument().getLineCount() - 1); }

  public String convertLineNumberToStringImpl(int lineNumber, boolean forMaxLength) {
    int number = lineToNumber == null ? lineNumber : lineToNumber.applyAsInt(lineNumber);
    return number < 0 ? (forMaxLength ? "" : null) : String.valueOf(number + 1);
  }
}
