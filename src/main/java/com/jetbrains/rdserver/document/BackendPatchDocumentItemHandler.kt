/*
 * Connects document edits to the backend patch pipeline. The validate method checks that the
 * client's expected document version matches the one held by the session's synchronizer. The
 * update method records a new last known version, and apply forwards a change step to the
 * synchronizer. All three resolve the document id through the patch context's session.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchContext
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchItemHandler

private val logger = logger<BackendPatchDocumentItemHandler>()

internal class BackendPatchDocumentItemHandler : BackendRdPatchItemHandler<RdPatchDocumentVersion, RdDocumentChangeBase> {
  override fun validate(version: RdPatchDocumentVersion, context: BackendRdPatchContext): Boolean {
    val expectedVersionValue = version.version
    // A missing synchronizer fails validation just like a version mismatch, but only a mismatch is
    // logged.
    val actualDocVersion = (version.id as RdDocumentId).toSynchronizerOrNull(context.session)?.version?.also {
      if (it != expectedVersionValue) {
        logger.warn("Not matched versions for ${version.id} documentId, actual: $it, expected: $expectedVersionValue")
        return false
      }
    } ?: return false
    return true
  }

  override fun update(version: RdPatchDocumentVersion, context: BackendRdPatchContext) {
    logger.trace("Update document version: ${version.id} to ${version.version}")
    // Synchronizers that are not patch-engine based are skipped silently here; in apply the same
    // case returns false.
    val synchronizer = (version.id as RdDocumentId).toSynchronizerOrNull(context.session) as? PatchEngineDocumentSynchronizer ?: return
    synchronizer.updateLastKnownVersion(version.version)
  }

  override suspend fun apply(step: RdDocumentChangeBase, context: BackendRdPatchContext): Boolean {
    logger.trace("Apply editor step: $step")
    val synchronizer = step.documentId.toSynchronizerOrNull(context.session) as? PatchEngineDocumentSynchronizer ?: return false
    synchronizer.receiveDocumentChange(step)
    return true
  }
}
