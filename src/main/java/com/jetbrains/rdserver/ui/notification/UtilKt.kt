/*
 * Notifies a controlling client that the host is terminating, then waits for that client to drop
 * its connection, but no longer than a configured timeout. After checking that the session is a
 * controller with a live transport, it opens a nested lifetime for a connection-state listener
 * that completes a deferred once the connection stops being alive. The notice is fired on a child
 * coroutine while the caller awaits that deferred. Timeouts and other failures are only logged,
 * and cancellation propagates only when the caller's own coroutine is cancelled.
 */
package com.jetbrains.rdserver.ui.notification

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.platform.split.connection.protocol.ConnectionState
import com.jetbrains.codeWithMe.model.codeWithMeConnectionExtModel
import com.jetbrains.codeWithMe.model.HostInfo
import com.jetbrains.codeWithMe.model.HostTerminatedInfo
import com.jetbrains.codeWithMe.model.UnattendedHostTerminationReason
import com.jetbrains.rdserver.connection.config.BackendConnectionConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.startup.ConnectionManagerProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

private val logger = fileLogger()

internal suspend fun notifyControllerAboutHostClose(
  session: ClientAppSession,
  lifetime: Lifetime,
  terminationReason: UnattendedHostTerminationReason,
  message: String? = null,
) {
  if (!session.isController) {
    // If the current user is an observer, then they do not need to be notified
    return
  }
  val connectionManager = ConnectionManagerProvider.getConnectionManager(session as ClientSession)
  val transport = connectionManager.wireStorage.getTransportOrNull(session.clientId)
  if (transport == null) {
    logger.info("Notifying the client before termination - transport is null")
    return
  }
  // A transport that is already down cannot carry the notice, so the function returns without
  // waiting.
  if (!ConnectionState.isAlive(transport.transport.connected.value)) {
    logger.info("Notifying the client before termination - transport is not alive")
    return
  }
  try {
    coroutineScope {
      // The nested lifetime bounds the listener subscription; the finally block terminates it on
      // every exit path, including timeout and cancellation.
      val terminatedLifetimeDefinition = lifetime.createNested()
      try {
        val connectionTerminated = CompletableDeferred<Unit>()
        // Completing an already completed deferred has no effect, so later non-alive states are
        // harmless.
        transport.transport.connected.advise(terminatedLifetimeDefinition.lifetime) { t: ConnectionState ->
          if (!ConnectionState.isAlive(t)) {
            connectionTerminated.complete(Unit)
          }
        }
        // As a child of coroutineScope, the sending coroutine must also finish before the scope
        // returns.
        launch(Dispatchers.Default) {
          val hostTerminationInfo = HostTerminatedInfo(
            hostInfo = HostInfo(
              "#GTW_CLIENT_HOSTNAME#",
            ),
            reason = terminationReason,
            message = message,
          )
          logger.debug("Notifying the client before termination")
          session.protocol.codeWithMeConnectionExtModel.unattendedHostTerminated.fire(hostTerminationInfo)
        }
        // Wait until the client drops the connection, but no longer than the acknowledgement timeout
        withContext(Dispatchers.Default) {
          // On expiry this throws TimeoutCancellationException, which the first catch handles
          // before the broader CancellationException catch.
          withTimeout(BackendConnectionConfiguration.serverTerminationAckTimeout.value) {
            connectionTerminated.await()
            logger.info("Notifying the client before termination - connection terminated")
          }
        }
      }
      finally {
        terminatedLifetimeDefinition.terminate()
      }
    }
  }
  catch (_: TimeoutCancellationException) {
    logger.info("Notifying the client before termination - timeout")
  }
  catch (ex: CancellationException) {
    logger.warn("Notifying the client before termination - cancelled")
    // Rethrows only if the caller's coroutine is cancelled, and otherwise returns normally.
    coroutineContext.ensureActive()
  }
  catch (ex: Throwable) {
    logger.error(ex)
  }
}
