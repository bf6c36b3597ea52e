// Stand-in for the IDE platform: an action that runs its handler in the editor of the data context.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.editor.Editor;

public abstract class EditorAction extends AnAction {
  private static final DataKey<Editor> EDITOR = DataKey.create("editor");
  private final EditorActionHandler handler;

  protected EditorAction(EditorActionHandler handler) { this.handler = handler; }

  public final EditorActionHandler getHandler() { return handler; }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Editor editor = e.getData(EDITOR);
    if (editor != null) handler.execute(editor, null, e.getDataContext());
  }
}
