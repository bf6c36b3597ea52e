// Stand-in for the IDE platform: structure helpers for editors.
package com.intellij.psi.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

public final class PsiUtilBase {
  private PsiUtilBase() { }

  public static PsiFile getPsiFileInEditor(Editor editor, Project project) { return PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument()); }
}
