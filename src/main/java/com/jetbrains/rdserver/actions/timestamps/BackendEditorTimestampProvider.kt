/*
 * Captures an editor and its carets as a timestamp set. From a data context it needs three things:
 * an editor, a project session, and an editor id known to that session's app session. Any missing
 * one yields the empty set. From a set model it rebuilds each caret from its offset and selection
 * data. It then binds the result to the current client session.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.toTextRange

internal class BackendEditorTimestampProvider : BackendActionTimestampProvider {
  override fun createSet(dataContext: DataContext): ActionTimestampSet {
    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return ActionTimestampSet.EMPTY
    val session = BackendDataKeys.PROJECT_SESSION.getData(dataContext) ?: return ActionTimestampSet.EMPTY
    // The id is looked up per app session, so the same editor can have no id for one client and
    // still fail here.
    val editorId = with(BackendEditorHost) { editor.textControlIdForSession(session.appSession) } ?: return ActionTimestampSet.EMPTY
    // Carets that CaretTimestamp.create can't convert are dropped, so three editor carets may
    // yield fewer caret timestamps.
    val carets = editor.caretModel.allCarets.mapNotNull { CaretTimestamp.create(session, it) }
    return ActionTimestampSet(EditorTimestamp(session.appSession, editorId, carets))
  }

  override fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet {
    // The session is taken from whichever client session is current when this runs, not from the
    // model.
    val session = ClientSessionsUtil.getCurrentSession(application)
    val model = setModel.models.filterIsInstance<EditorTimestampModel>().firstOrNull() ?: return ActionTimestampSet.EMPTY
    val editorId = model.editorId

    // Each model caret becomes an offset timestamp plus a range-marker timestamp over its
    // selection, both keeping the model's document reference.
    val carets = model.carets.map { modelCaret ->
      val offsetTimestamp = with(modelCaret.offset) {
        OffsetTimestamp(offset, isStickingToRight, document)
      }
      val selection =
        with(modelCaret.selection) {
          RangeMarkerTimestamp(range.toTextRange(), allowInnerModifications, document)
        }
      CaretTimestamp(offsetTimestamp, selection)
    }


    val editorTimestamp = EditorTimestamp(session, editorId, carets)
    return ActionTimestampSet(editorTimestamp)
  }
}
