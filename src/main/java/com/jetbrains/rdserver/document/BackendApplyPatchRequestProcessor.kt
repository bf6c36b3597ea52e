/*
 * Handles a client's apply-patch request by applying its changes on the backend through the patch
 * handler registry. execute takes the patch from the request and passes it to applyClientPatch.
 * That method checks the expected item versions, then applies the changes while access tokens from
 * the extensions are held. It then checks the updated versions and finally records the changes and
 * both version lists in the change scope.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.application.AccessToken
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.ide.model.RdApplyPatchRequest
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.ide.requests.patchEngineRetry
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdserver.rdPatchHandlers.BackendPatchAccessTokenProvider
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchContext
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchHandlerRegistry
import com.jetbrains.rdserver.requests.BackendRdRequestProcessor
import com.jetbrains.rdserver.requests.RequestExecutionContext

private val logger = logger<BackendApplyPatchRequestProcessor>()

class BackendApplyPatchRequestProcessor : BackendRdRequestProcessor<RdApplyPatchRequest> {
  override val description: String
    get() = "apply patch"

  override suspend fun execute(
    context: RequestExecutionContext,
    changeScope: ChangeScope,
    request: RdApplyPatchRequest,
  ) {
    val appSession = context.appSession
    val patch = request.patch
    logger.trace { "Received execute request for patch ${patch.printToString()}" }
    return appSession.applyClientPatch(patch, changeScope)
  }

  private suspend fun ClientAppSession.applyClientPatch(patch: RdPatch, changeScope: ChangeScope) {
    // Features are not supported here. A non-empty list is logged as an error and processing
    // continues.
    if (patch.features.isNotEmpty()) {
      logger.error("Patch contains features: $patch")
    }
    // Validation uses its own context, separate from the one used to apply the changes
    val validationContext = BackendRdPatchContext(this)
    val patchEngine = BackendRdPatchHandlerRegistry.getInstance()
    if (!patchEngine.validate(patch.expectedItemVersions, validationContext)) {
      logger.trace { "Pre-apply validation failed for patch: ${patch.printToString()}. Asking for retry." }
      // On a version mismatch the client is asked to retry before any change is applied.
      patchEngineRetry("not matched expected versions")
    }

    val context = BackendRdPatchContext(this)
    // The apply step gets a fresh context, while validationContext is reused for both the
    // pre-apply and post-apply checks.
    withAccessTokens(context) {
      patchEngine.apply(patch.changes, context)
    }

    // A mismatch after applying is only logged. The applied changes are not rolled back and are
    // still pushed below.
    if (!patchEngine.validate(patch.updatedItemVersions, validationContext)) {
      logger.error("Post-apply patch validation failed: ${patch.printToString()}")
    }
    // This step runs only if apply returned normally; an exception from apply skips all the
    // pushes.
    for (change in patch.changes) {
      changeScope.pushChange(change)
    }
    for (expected in patch.expectedItemVersions) {
      changeScope.pushExpected(expected)
    }
    for (updated in patch.updatedItemVersions) {
      changeScope.pushUpdated(updated)
    }
  }

  private suspend fun withAccessTokens(context: BackendRdPatchContext, block: suspend () -> Unit) {
    // Tokens are taken from every registered provider before the block runs.
    val tokens = BackendPatchAccessTokenProvider.EP_NAME.extensions.map { it.getToken(context) }
    try {
      block()
    } finally {
      // Every collected token is finished even when the block throws.
      tokens.forEach(AccessToken::finish)
    }
  }
}
