/*
 * Brackets each client operation with start and finish calls on the undo managers of all the
 * session's projects. This way each BackendUndoManager records whether a frontend request is
 * executing.
 */
package com.jetbrains.rdserver.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.components.service
import com.jetbrains.rdserver.requests.BackendClientOperationListener

private class BackendRdRequestExecutionListener : BackendClientOperationListener {

  override fun beforeClientOperation(session: ClientAppSession, operationName: String) {
    session.withUndoManager { it.frontendRequestExecutionStarted() }
  }

  override fun afterClientOperation(session: ClientAppSession, operationName: String) {
    session.withUndoManager { it.frontendRequestExecutionFinished() }
  }

  private fun ClientAppSession.withUndoManager(block: (BackendUndoManager) -> Unit) {
    // Project undo managers that are not BackendUndoManager instances are skipped by the safe cast
    // rather than failing.
    projectSessions.forEach { session ->
      (session.project.service<UndoManager>() as? BackendUndoManager)?.let(block)
    }
  }
}
