// Stand-in for the IDE platform: maps document lines to the numbers shown in the gutter.
package com.intellij.openapi.editor;

public interface LineNumberConverter {
  /** The number shown for a 0-based line, or null for none. */
  Integer convert(Editor editor, int lineNumber);

  Integer getMaxLineNumber(Editor editor);

  default String convertLineNumberToString(Editor editor, int lineNumber) {
    Integer number = convert(editor, lineNumber);
    return number == null ? null : String.valueOf(number);
  }

  default String getMaxLineNumberString(Editor editor) {
    Integer number = getMaxLineNumber(editor);
    return number == null ? null : String.valueOf(number);
  }
}
