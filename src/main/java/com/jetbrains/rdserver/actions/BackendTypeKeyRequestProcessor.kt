/*
 * Handles a client request to type one character. It resolves the target editor and turns the
 * request's speculative patch into a pair of command start and finish events. It then offers the
 * character to the registered Handler extensions in order, wrapping the attempt in that command
 * when both events exist.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.ForeignCommandProcessor
import com.intellij.openapi.command.impl.cmd.CmdEvent
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdTypeKeyRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.BackendRdRequestProcessor
import com.jetbrains.rdserver.requests.RequestExecutionContext
import com.jetbrains.rdserver.requests.patchEngineNoEditor
import com.jetbrains.rdserver.undo.BackendCmdModelSupport

private val logger = logger<BackendTypeKeyRequestProcessor>()

internal class BackendTypeKeyRequestProcessor : BackendRdRequestProcessor<RdTypeKeyRequest> {

  // Converts speculative patches into command start and finish events within a given app session.
  private val modelSupport = BackendCmdModelSupport()

  override suspend fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: RdTypeKeyRequest) {
    val session = context.appSession
    // Falls back to patchEngineNoEditor when the session has no own remote editor for this id.
    val editor = BackendEditorHost.getInstance(session).tryGetOwnRemoteEditor(request.editorId)
                 ?: patchEngineNoEditor(session, request.editorId)
    val char = request.char
    // Null when there is no patch or either event is missing, and typing then runs without a
    // surrounding command.
    val cmd = getCmdStartFinish(session, request.speculativePatch)
    val cmdProcessor = ForeignCommandProcessor.getInstance()
    // Throws ClassCastException if the resolved editor is not an EditorImpl.
    editor as EditorImpl

    if (logger.isTraceEnabled) logger.trace("Perform typing for char '${request.char}' (editor: ${request.editorId}, offset: ${editor.caretModel.offset})")
    cmd?.let { cmdProcessor.startCommand(it.first)}
    try {
      // firstOrNull stops at the first handler that returns true, so extension order sets
      // priority. If none returns true, the character is not typed.
      Handler.EP.extensions.firstOrNull() {
        try {
          it.performTyping(context, editor, char)

        } catch (t: Throwable) {
          // keep going
          logger.error("Exception occurred while calling $it", t)
          // A throwing handler counts as not handled, so the next handler is still tried.
          false
        }
      }
    }
    finally {
      // Runs in finally, so a started command is finished even if a handler throws.
      cmd?.let{cmdProcessor.finishCommand(it.second)}
    }

  }

  // Both events are read inside withClientAppSession so they resolve against the requesting
  // session. Null when either one is missing.
  private fun getCmdStartFinish(session: ClientAppSession, patch: RdPatch?): Pair<CmdEvent, CmdEvent>? = patch?.let {
      modelSupport.withClientAppSession(session) {
        val start = getCmdStartEvent(patch)
        val finish = getCmdFinishEvent(patch)
        if (start != null && finish != null) start to finish else null
      }
    }


  /**
   * Extension that performs typing of a char on the backend; handlers are tried in order until one returns true.
   */
  interface Handler {
    /** handled only when true is returned */
    suspend fun performTyping(context: RequestExecutionContext, editorImpl: EditorImpl, c: Char): Boolean

    companion object {
      val EP: ExtensionPointName<Handler> = ExtensionPointName("com.intellij.rdserver.backendTypedActionExecutorDelegateHandler")
    }
  }

  // Always reports success after typing the character as a one-character string.
  class DefaultTypingRequestHandler : Handler {
    override suspend fun performTyping(context: RequestExecutionContext, editorImpl: EditorImpl, c: Char): Boolean {
      editorImpl.type(c.toString())
      return true
    }
  }

  // Short label for this request kind.
  override val description: String
    get() = "type char"
}
