/*
 * Builds a plain-text troubleshooting report about the text editors open in a project. For each
 * editor whose document has a file, the report gives the file name and whether the editor is local
 * or a phantom editor with its client id. It then adds a dump of the caret state and, for editors
 * that are showing, the highlighting markup read under a read action. The same text comes from
 * collectInfo and from the companion's collect.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.CaretModelImpl
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.troubleshooting.TroubleInfoCollector
import com.intellij.util.ui.UIUtil
import com.jetbrains.rdserver.editors.clientId
import com.jetbrains.rdserver.editors.isLocal

class RemoteEditorsTroubleInfoCollector : TroubleInfoCollector {
  override fun collectInfo(project: Project): String = collect(project)

  /**
   * Label shown for this collector's section.
   */
  override fun toString(): String = "Remote Editors"

  companion object {
    fun collect(project: Project): String {
      // Editors that are not TextEditor instances are dropped here and never reported.
      val allEditors = FileEditorManager.getInstance(project).allEditors.mapNotNull { (it as? TextEditor)?.editor }
      val fileDocumentManager = FileDocumentManager.getInstance()

      return buildString {
        appendLine("=== Remote Editors ===")
        appendLine("ALL EDITORS:")
        allEditors.forEach { editor ->
          val file = fileDocumentManager.getFile(editor.document) ?: return@forEach // skip documents not backed by a file
          appendLine("          |||${file.name}|||")
          if (editor.isLocal()) appendLine("PHYSICAL EDITOR") else appendLine("PHANTOM EDITOR. CLIENT ID: ${editor.clientId()}")
          append("Caret dump: ")
          // If the caret model is not a CaretModelImpl, this appends the text "null".
          appendLine((editor.caretModel as? CaretModelImpl)?.dumpState())
          appendEditorHighlightingInfo(editor)
          // The leading newline plus appendLine leaves a blank line before each separator.
          appendLine("\n=============================")
        }
      }
    }

    private fun StringBuilder.appendEditorHighlightingInfo(editor: Editor) {
      // Editors whose component is not showing get no markup section at all.
      if (!UIUtil.isShowing(editor.component)) {
        return
      }
      runReadActionBlocking {
        append("\nMarkup for opened editor: ")
        try {
          // Only markup models that already exist are read, so this call does not create any.
          DocumentMarkupModel.getExistingMarkupModels(editor.document).forEach { markupModelEx ->
            markupModelEx.allHighlighters.forEach { highlighter ->
              if (highlighter.isValid && highlighter.errorStripeTooltip != null) {
                // Any exception, including a failed cast to HighlightInfo, is caught below. In
                // that case the error message is appended and the remaining highlighters for that
                // editor are skipped.
                val info = highlighter.errorStripeTooltip
                append((info as HighlightInfo).toStringCompact(false, false)).appendLine()
              }
            }
          }
        }
        catch (e: Exception) {
          append("Error while getting editor info ${e.message}")
        }
      }
    }
  }
}
