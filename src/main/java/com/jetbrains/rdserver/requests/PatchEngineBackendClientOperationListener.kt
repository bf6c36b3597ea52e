/*
 * Brackets one remote client's operation for every other remote session. Before the operation,
 * each other session opens a user accumulating patch engine session on its own scope and
 * suppresses markup until that session completes. After the operation, each other session closes
 * whatever engine session is current. That close pairs with the one opened earlier only when the
 * two callbacks arrive in before/after order.
 */
package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PatchEngineBackendClientOperationListener : BackendClientOperationListener {
  override fun beforeClientOperation(session: ClientAppSession, operationName: String) {
    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) {
      // The initiating session is skipped, so only other remote clients treat these as alien
      // operations.
      if (it == session) return@forEachSession
      val engineName = "Alien operations from client=${session.clientId}: $operationName"
      // UNDISPATCHED starts the body on the calling thread and runs it up to its first suspension
      // before this callback returns. After any suspension it resumes on the EDT.
      BackendPatchEngineHost.getInstance(it).scope.launch(Dispatchers.EDT + ClientId.coroutineContext(), start = CoroutineStart.UNDISPATCHED) {
        val accumulatingSession = getEngine(it).openAccumulatingSession(isUser = true, name = engineName,
                                              changeReason = ChangeReason.OTHER, initiator = session)
        // Markup stays suppressed in the other session until the accumulated changes are complete
        val def = LifetimeDefinition()
        try {
          val suppressorLifetime = def.lifetime
          BackendMarkupSuppressors.getInstance(it).globalSuppressor.suppress(suppressorLifetime, engineName)
          accumulatingSession.session.awaitCompleted()
        }
        finally {
          // Terminating the definition ends the suppression even when the wait fails or the
          // coroutine is cancelled.
          def.terminate()
        }
      }
    }
  }

  override fun afterClientOperation(session: ClientAppSession, operationName: String) {
    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) {
      if (it == session) return@forEachSession
      val engineName = "After alien operations from client=${session.clientId}: $operationName"
      // The name passed here differs from the one used to open the session.
      getEngine(it).closeCurrentSession(engineName)
    }
  }
}
