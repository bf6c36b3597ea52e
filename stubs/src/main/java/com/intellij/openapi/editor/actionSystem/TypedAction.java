// Stand-in for the IDE platform: typing a character into an editor.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;

public final class TypedAction {
  private static final TypedAction instance = new TypedAction();

  private TypedAction() { }

  public static TypedAction getInstance() { return instance; }

  /**
   * Skips typed handlers the platform runs; ignores dataContext.
   */
  public void actionPerformed(Editor editor, char charTyped, DataContext dataContext) { ((EditorImpl)editor).type(String.valueOf(charTyped)); }
}
