/*
 * Handles an undo request from the frontend. It resolves the request's project id to a project
 * while the client's app session is bound. It then passes the request, context and change scope to
 * that project's BackendUndoManager.
 */
package com.jetbrains.rdserver.undo

import com.jetbrains.rd.ide.model.RdAbstractUndoRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rdserver.requests.BackendRdRequestProcessor
import com.jetbrains.rdserver.requests.RequestExecutionContext

internal abstract class BackendAbstractUndoRequestProcessor<R : RdAbstractUndoRequest> : BackendRdRequestProcessor<R> {

  private val modelSupport = BackendCmdModelSupport()

  override suspend fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: R) {
    // If undoProjectId is null or doesn't resolve, project is null, and getInstance then returns
    // the application-wide manager.
    val project = modelSupport.withClientAppSession(context.appSession) {
      request.undoProjectId?.fromModel()
    }
    BackendUndoManager.getInstance(project).handleFrontendRequest(context, changeScope, request)
  }
}
