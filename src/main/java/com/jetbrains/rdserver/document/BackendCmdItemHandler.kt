/*
 * Validates and applies command items during backend patch handling, using one shared model
 * support instance that also backs the command item handler. Validation passes only when the
 * command id mapped from the item's version equals the id the command id service currently
 * reports.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.command.impl.cmd.CmdIdService
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdCmdItemVersion
import com.jetbrains.rd.platform.codeWithMe.undo.RdCmdItemHandler
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchContext
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchItemHandler
import com.jetbrains.rdserver.undo.BackendCmdModelSupport

internal class BackendCmdItemHandler : BackendRdPatchItemHandler<RdCmdItemVersion, RdCmdItem> {
  private val modelSupport = BackendCmdModelSupport()
  private val handler = RdCmdItemHandler(modelSupport)

  override fun validate(version: RdCmdItemVersion, context: BackendRdPatchContext): Boolean {
    val idService = CmdIdService.getInstance()
    return with(modelSupport) {
      // The version-to-id mapping runs inside the client session of the patch context.
      val expectedCommandId = withClientAppSession(context.session) { getCmdVersion(version) }
      val actualCommandId = idService.currentCommandId()
      expectedCommandId == actualCommandId
    }
  }

  override suspend fun apply(step: RdCmdItem, context: BackendRdPatchContext): Boolean {
    with(modelSupport) {
      withClientAppSession(context.session) {
        handler.perform(step)
      }
    }
    // Returns true whenever perform returns without throwing.
    return true
  }
}
