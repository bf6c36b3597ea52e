/*
 * Pairs a client text control id with its caret timestamps. The data is looked up in the session's
 * editor host on every read. Upgrading sends each caret through its own upgrade and builds a new
 * editor timestamp from the results.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.TimestampUpgradeResult
import com.jetbrains.rdserver.actions.UpgradableTimestamp
import com.jetbrains.rdserver.editors.BackendEditorHost

/**
 * The client's editor with its carets; its data is the host's editor for that text control. It upgrades
 * only when every caret does.
 */
class EditorTimestamp(private val session: ClientAppSession, private val editorId: TextControlId, private val carets: List<CaretTimestamp>) :
  UpgradableTimestamp<EditorTimestampModel>(NAME, EditorTimestampModel(editorId, carets.map { it.model })) {
  // Null when the host has no remote editor of its own for this id.
  override val data: Editor? get() = BackendEditorHost.getInstance(session).tryGetOwnRemoteEditor(editorId)

  override fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult {
    val upgraded = carets.map { caret ->
      val result = caret.upgrade(actualSet)
      // The return leaves upgrade with the first caret's failure or retry, so carets after it are
      // not upgraded.
      if (result !is TimestampUpgradeResult.Success) return result
      result.timestamp as CaretTimestamp
    }
    // Keeps the same session and editor id. With no carets, this always succeeds.
    return TimestampUpgradeResult.Success(EditorTimestamp(session, editorId, upgraded))
  }

  companion object {
    val NAME = ActionTimestampKey<EditorTimestamp, EditorTimestampModel>(CommonDataKeys.EDITOR.name)
  }
}
