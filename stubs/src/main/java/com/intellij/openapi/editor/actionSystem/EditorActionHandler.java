// Stand-in for the IDE platform: what an editor action does in an editor, at one caret or at all of them.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.CaretModelImpl;

public abstract class EditorActionHandler {
  /** Runs the handler; with no caret given, a handler that runs for each caret runs once per caret. */
  public final void execute(Editor editor, Caret contextCaret, DataContext dataContext) {
    if (contextCaret == null && this instanceof ForEachCaret) {
      ((CaretModelImpl)editor.getCaretModel()).runForEachCaret(caret -> doExecute(editor, caret, dataContext));
    }
    else {
      doExecute(editor, contextCaret, dataContext);
    }
  }

  protected abstract void doExecute(Editor editor, Caret caret, DataContext dataContext);

  /** A handler that runs once for each caret. */
  public abstract static class ForEachCaret extends EditorActionHandler { }
}
