// Stand-in for the IDE platform: an editor's selection before and after a change.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import java.util.EventObject;

public class SelectionEvent extends EventObject {
  private final int oldStart;
  private final int oldEnd;
  private final int newStart;
  private final int newEnd;

  public SelectionEvent(Editor editor, int oldStart, int oldEnd, int newStart, int newEnd) {
    super(editor);
    this.oldStart = oldStart;
    this.oldEnd = oldEnd;
    this.newStart = newStart;
    this.newEnd = newEnd;
  }

  public Editor getEditor() { return (Editor)getSource(); }

  public int getOldStart() { return oldStart; }

  public int getOldEnd() { return oldEnd; }

  public int getNewStart() { return newStart; }

  public int getNewEnd() { return newEnd; }
}
