/*
 * Wraps the select-word-at-caret editor action. For each caret it runs the default selection
 * first. When a remote client invoked the action, it then tells that client, through the engine,
 * to update the mouse selection state of the matching editor component.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.EditorComponentId
import com.jetbrains.rd.ide.model.RdUpdateMouseSelectionStateStep
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.getEngine

internal class BackendSelectWordAtCaretHandler(private val defaultHandler: EditorActionHandler) : EditorActionHandler.ForEachCaret() {
  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
    // The default handler runs first so the word selection already exists before the client is
    // notified.
    defaultHandler.execute(editor, caret, dataContext)

    // Invocations under the local id stop here, because there is no remote session to notify.
    if (ClientId.isCurrentlyUnderLocalId) return

    val session = ClientSessionsUtil.getCurrentSession(application)
    // Nothing is sent when the editor has no text control id for the current session.
    val id = with(BackendEditorHost) { editor.textControlIdForSession(session) } ?: return
    session.getEngine().openAccumulatingSession(true, "Update mouse selection", ChangeReason.SELECTION_CHANGE).use { token ->
      token.session.changeScope.pushFeature(RdUpdateMouseSelectionStateStep(EditorComponentId(id)))
    }
  }
}
