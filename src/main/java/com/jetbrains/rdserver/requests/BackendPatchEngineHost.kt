/*
 * A per-session service that owns the patch engine and sends its outgoing patches to the client.
 * The engine is built with sendPatch as its callback. Each patch it emits first updates the patch
 * handler registry and is then fired on the request-response model's backendPatches signal. The
 * extension and top-level accessors below all reach the same engine through getInstance.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.PatchEngineHost
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchContext
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchHandlerRegistry
import kotlinx.coroutines.CoroutineScope

class BackendPatchEngineHost(
  private val session: ClientAppSession,
  val scope: CoroutineScope,
): LifetimedService(), PatchEngineHost {
  companion object {
    /**
     * Throws an error instead of returning null when the session has no such service.
     */
    fun getInstance(session: ClientAppSession): BackendPatchEngineHost {
      return session.getService(BackendPatchEngineHost::class.java)
             ?: error("Can't find service for $session")
    }
  }

  override val engine: RdPatchEngine = RdPatchEngine(session) { sendPatch(it) }

  private fun getProtocolModel(): RequestResponseModel =
    session.protocol.documentsOperationModel.requestResponseModel

  private fun sendPatch(patchWithMetadata: RdPatchWithMetadata) {
    val ctx = BackendRdPatchContext(session)
    // The handler registry gets the expected item versions before the patch is fired to the
    // client.
    BackendRdPatchHandlerRegistry.getInstance().update(patchWithMetadata.patch.expectedItemVersions, ctx)
    getProtocolModel().backendPatches.fire(patchWithMetadata)
  }
}

/** The patch engine that sends this session's changes to its client. */
fun ClientAppSession.getEngine(): PatchEngine = BackendPatchEngineHost.getInstance(this).engine

/**
 * JvmName keeps this getter from clashing with the extension getEngine, which compiles to the same
 * static getEngine(ClientAppSession) signature.
 */
@get:JvmName("engineProperty")
val ClientAppSession.engine: PatchEngine get() = getEngine()

/**
 * Renamed on the JVM because it would otherwise compile to the same static signature as the
 * extension function above.
 */
@JvmName("engineOf")
fun getEngine(session: ClientAppSession): PatchEngine = session.getEngine()
