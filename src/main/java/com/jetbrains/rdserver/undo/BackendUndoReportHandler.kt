/*
 * Forwards undo problem reports to the connected client. Each report method maps to a ReportKind
 * and goes through sendToClient. sendToClient fires the report via the project's
 * BackendUndoReportHost and returns true only when it did so, false otherwise.
 */
package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.command.impl.UndoReportHandler
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UnexpectedUndoException
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ReportKind

class BackendUndoReportHandler : UndoReportHandler {

  override fun reportNonUndoable(project: Project?, operationName: String, problemFiles: Collection<DocumentReference>, isUndo: Boolean): Boolean {
    return sendToClient(project,
                 ReportKind.NON_UNDOABLE, operationName, problemFiles, isUndo)
  }

  override fun reportClashingDocuments(
    project: Project?,
    problemFiles: Collection<DocumentReference>,
    isUndo: Boolean,
  ): Boolean {
    // Clashing-document and cannot-adjust reports carry no command name, only the files.
    return sendToClient(project, ReportKind.CLASHING_DOCUMENTS, commandName = null, problemFiles, isUndo)
  }

  override fun reportCannotAdjust(
    project: Project?,
    problemFiles: Collection<DocumentReference>,
    isUndo: Boolean,
  ): Boolean {
    return sendToClient(project, ReportKind.CANNOT_ADJUST, commandName = null, problemFiles, isUndo)
  }

  override fun reportException(
    project: Project?,
    exception: UnexpectedUndoException,
    isUndo: Boolean,
  ): Boolean {
    // Exception reports send the exception message in the command-name slot, with no files.
    return sendToClient(project, ReportKind.EXCEPTION, exception.message, emptyList(), isUndo)
  }

  override fun reportGeneric(project: Project?, message: String, problemFiles: Collection<DocumentReference>): Boolean {
    // Generic reports always pass true as isUndo.
    return sendToClient(project, ReportKind.GENERIC, message, problemFiles, true)
  }

  private fun sendToClient(
    project: Project?,
    kind: ReportKind,
    commandName: String?,
    problemFiles: Collection<DocumentReference>,
    isUndo: Boolean,
  ): Boolean {
    // Nothing is sent without a project or while running under the local client id. For example, a
    // null project returns false and no report is fired.
    return if (project != null && !ClientId.isCurrentlyUnderLocalId) {
      BackendUndoReportHost.getInstance(project)
        .fireReport(kind, commandName, problemFiles, isUndo)
      true
    }
    else false
  }
}
