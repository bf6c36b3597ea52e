// Stand-in for the IDE platform: the editor action that selects the word at each caret.
package com.intellij.openapi.editor.actions;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;

public class SelectWordAtCaretAction extends EditorAction {
  public SelectWordAtCaretAction() {
    super(new Handler());
  }

  /** Selects the letters, digits and underscores around the caret; leaves the selection alone between words. */
  private static final class Handler extends EditorActionHandler.ForEachCaret {
    @Override
    protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
      CharSequence text = editor.getDocument().getCharsSequence();
      int start = caret.getOffset();
      int end = start;
      while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) start--;
      while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) end++;
      // A repeat run keeps this selection; the platform's action widens it.
      if (start < end) caret.setSelection(start, end);
    }
  }
}
