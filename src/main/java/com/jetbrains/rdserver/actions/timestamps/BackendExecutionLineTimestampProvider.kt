/*
 * Produces the timestamp set that pins the debugger's current execution point to a document
 * offset. It either looks the point up from backend state for a data context, or rebuilds it from
 * a timestamp-set model. Both paths yield one DebuggerExecutionLineTimestamp wrapping an
 * OffsetTimestamp, and both return ActionTimestampSet.EMPTY as soon as any piece is missing.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.DebuggerExecutionLineTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.document.BackendDocumentHost

class BackendExecutionLineTimestampProvider : BackendActionTimestampProvider {
  override fun createSet(dataContext: DataContext): ActionTimestampSet {
    // Each lookup in this chain returns EMPTY on null: no project session, no active debug
    // session, no current position, no document for the position's file, or no synchronizer for
    // that document.
    val clientSession = BackendDataKeys.PROJECT_SESSION.getData(dataContext) ?: return ActionTimestampSet.EMPTY
    val currentSession = XDebuggerManager.getInstance(clientSession.project).currentSession ?: return ActionTimestampSet.EMPTY
    val currentPosition = currentSession.currentPosition ?: return ActionTimestampSet.EMPTY
    val document = FileDocumentManager.getInstance().getDocument(currentPosition.file) ?: return ActionTimestampSet.EMPTY
    val documentSynchronizer = BackendDocumentHost.getInstance(clientSession.appSession).tryGetSynchronizer(document) ?: return ActionTimestampSet.EMPTY
    return ActionTimestampSet(DebuggerExecutionLineTimestamp(OffsetTimestamp.create(documentSynchronizer, currentPosition.offset)))
  }

  override fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet {
    DebuggerExecutionLineTimestamp.NAME
    // Only the first DebuggerExecutionLineTimestampModel in the set is used; without one the
    // result is EMPTY.
    val model = setModel.models.find { it is DebuggerExecutionLineTimestampModel } as? DebuggerExecutionLineTimestampModel
                ?: return ActionTimestampSet.EMPTY
    val offset = model.offset ?: return ActionTimestampSet.EMPTY
    // Inside with, this.offset is the model's numeric offset, written out because the local val is
    // also named offset; isStickingToRight and document come from the same model.
    val offsetTimestamp = with(offset) { OffsetTimestamp(offset = this.offset, isStickingToRight = isStickingToRight, documentTimestampModel = document) }
    return ActionTimestampSet(DebuggerExecutionLineTimestamp(offsetTimestamp))
  }
}
