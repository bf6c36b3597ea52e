// Stand-in for the IDE platform: where an action is invoked (project, file, caret offset and selection).
package com.intellij.modcommand

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

data class ActionContext(val project: Project, val file: PsiFile, val offset: Int, val selection: TextRange) {
  companion object {
    @JvmStatic
    fun from(editor: Editor, file: PsiFile): ActionContext {
      val selection = editor.selectionModel
      return ActionContext(file.project, file, editor.caretModel.offset, TextRange(selection.selectionStart, selection.selectionEnd))
    }
  }
}
