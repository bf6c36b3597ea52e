// Stand-in for the IDE platform: a caret position and its selection, as logical positions.
package com.intellij.openapi.editor;

public class CaretState {
  private final LogicalPosition caretPosition;
  private final LogicalPosition selectionStart;
  private final LogicalPosition selectionEnd;

  public CaretState(LogicalPosition caretPosition, LogicalPosition selectionStart, LogicalPosition selectionEnd) {
    this.caretPosition = caretPosition;
    this.selectionStart = selectionStart;
    this.selectionEnd = selectionEnd;
  }

  public LogicalPosition getCaretPosition() { return caretPosition; }

  public LogicalPosition getSelectionStart() { return selectionStart; }

  public LogicalPosition getSelectionEnd() { return selectionEnd; }
}
