/*
 * Turns an undo or redo problem report into a protocol event for this client session. fireReport
 * maps each problem file to the id of its synchronized document and fires an UndoReport carrying
 * the kind, message, ids and undo flag on the session's undo report model.
 */
package com.jetbrains.rdserver.undo

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ReportKind
import com.jetbrains.rd.ide.model.UndoReport
import com.jetbrains.rd.ide.model.UndoReportModel
import com.jetbrains.rd.ide.model.undoReportModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.document.BackendDocumentHost

class BackendUndoReportHost(private val session: ClientProjectSession) : LifetimedService() {
  companion object {
    fun getInstance(project: Project): BackendUndoReportHost = project.service()
  }

  /**
   * Resolved on first use, so the protocol model is only read once a report is fired.
   */
  private val undoReportModel: UndoReportModel by lazy { session.protocolModel.undoReportModel }

  fun fireReport(kind: ReportKind, message: String?, problemFiles: Collection<DocumentReference>, isUndo: Boolean) {
    val backendDocumentHost = BackendDocumentHost.getInstance(session.appSession)
    // Files with no loaded document or no synchronizer are dropped, so the id list may be shorter
    // than problemFiles or empty.
    val affectedDocumentIds = problemFiles.mapNotNull { df -> df.document?.let { backendDocumentHost.tryGetSynchronizer(it)?.documentId } }
    undoReportModel.undoReport.fire(UndoReport(kind, message, affectedDocumentIds, isUndo))
  }
}
