/*
 * Runs an editor action that a client session asked for, on the backend. It looks up the action by
 * id and the client's own editor, then builds an action event from either a timestamp-based data
 * context or the editor's data context. It offers the event to each registered Handler extension
 * in order until one returns true. When the request's speculative patch yields both a start and a
 * finish command event, the whole handler loop runs inside a foreign command opened with the first
 * and closed with the second.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.command.impl.ForeignCommandProcessor
import com.intellij.openapi.command.impl.cmd.CmdEvent
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.ide.requests.patchEngineNoAction
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.BackendRdRequestProcessor
import com.jetbrains.rdserver.requests.RequestExecutionContext
import com.jetbrains.rdserver.requests.patchEngineNoEditor
import com.jetbrains.rdserver.undo.BackendCmdModelSupport

private val logger = logger<BackendCallEditorActionRequestProcessor>()

class BackendCallEditorActionRequestProcessor : BackendRdRequestProcessor<RdCallEditorActionRequest> {
  override val description: String
    get() = "call editor action"

  // Turns a speculative patch into command events; it is only queried inside withClientAppSession
  // for the requesting session.
  private val modelSupport = BackendCmdModelSupport()

  override suspend fun execute(context: RequestExecutionContext,
                               changeScope: ChangeScope,
                               request: RdCallEditorActionRequest) {
    val session = context.appSession

    val actionId = request.actionId
    if (logger.isTraceEnabled) {
      logger.trace("Received execute request for editor action $actionId")
    }

    // An unknown action id is passed to patchEngineNoAction instead of going on with a null
    // action.
    val action = ActionManager.getInstance().getAction(actionId) ?: patchEngineNoAction(actionId)

    val editorHost = BackendEditorHost.getInstance(session)
    val editorId = request.editorId
    // Only an editor owned by this session is accepted; any other editor id is passed to
    // patchEngineNoEditor.
    val rdEditorImpl = (editorHost.tryGetOwnRemoteEditor(editorId) ?: patchEngineNoEditor(session,
                                                                                               editorId))

    // runAndLogException logs any exception thrown while building the context from the request's
    // timestamp model and gives null, so a failure here never aborts the action.
    val timestampedDataContext = logger.runAndLogException {
      createDataContext(session, actionId, request.timestampSetModel)
    }

    // If no timestamped context is available, the editor's current data context is used instead.
    val dataContext = timestampedDataContext
                      ?: EditorUtil.getEditorDataContext(rdEditorImpl)
    val actionEvent = AnActionEvent.createFromAnAction(action, null, "keyboard shortcut", dataContext)

    val cmdStartFinish = this.getCmdStartFinish(session, request.speculativePatch)
    val foreignCommandProcessor = ForeignCommandProcessor.getInstance()
    // The start event is sent only when both events exist, so every started command is matched by
    // the finish in the finally block, even when a handler or the cast throws.
    cmdStartFinish?.let { foreignCommandProcessor.startCommand(it.first) }
    try {
      for (extension in Handler.EP.extensions) {
        // This cast is outside runCatching, so a non-EditorImpl editor ends the request with an
        // exception rather than skipping a handler.
        val editorImpl = rdEditorImpl as EditorImpl
        // A handler that throws is logged and skipped, and the next handler is tried, so one
        // faulty extension cannot block the rest.
        val handled = runCatching {
          extension.performAction(context, editorImpl, action, actionId, actionEvent)
        }.onFailure { logger.error("Exception occurred while calling $extension", it) }.getOrElse { continue }

        // The first handler that returns true wins; if every handler returns false, the action is
        // not performed at all.
        if (handled) break
      }
    }
    finally {
      cmdStartFinish?.let { foreignCommandProcessor.finishCommand(it.second) }
    }
  }

  // Gives null when there is no patch or when either event cannot be derived from it, so no
  // command wraps the action.
  private fun getCmdStartFinish(session: ClientAppSession, patch: RdPatch?): Pair<CmdEvent, CmdEvent>? {
    if (patch == null) return null

    return modelSupport.withClientAppSession(session) {
      val start = getCmdStartEvent(patch)
      val finish = getCmdFinishEvent(patch)

      if (start != null && finish != null) {
        start to finish
      }
      else null
    }
  }

  // Extension contract: perform the action for the request and return true to stop later handlers
  // from running.
  interface Handler {
    suspend fun performAction(
      context: RequestExecutionContext,
      editorImpl: EditorImpl,
      action: AnAction,
      actionId: String,
      actionEvent: AnActionEvent,
    ): Boolean

    companion object {
      val EP: ExtensionPointName<Handler> = ExtensionPointName("com.intellij.rdserver.backendEditorActionExecutorDelegateHandler")
    }
  }

  class DefaultActionRequestHandler : Handler {
    override suspend fun performAction(
      context: RequestExecutionContext,
      editorImpl: EditorImpl,
      action: AnAction,
      actionId: String,
      actionEvent: AnActionEvent,
    ): Boolean {
      // Always claims the event, so any handler ordered after this one is never reached.
      ActionUtil.performAction(action, actionEvent)
      return true
    }
  }
}
