// Stand-in for the IDE platform: helpers for editors.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;

public final class EditorUtil {
  private EditorUtil() { }

  /** The data context of an editor: the editor itself, its project and its document. */
  public static DataContext getEditorDataContext(Editor editor) {
    return dataId -> switch (dataId) {
      case "editor" -> editor;
      case "project" -> editor.getProject();
      case "virtualFile" -> editor.getVirtualFile();
      // Other data ids give null here; the IDE answers many more.
      default -> null;
    };
  }
}
