/*
 * Assigns integer ids to debugger console infos and publishes each id-to-ConsoleInfo pair in the
 * session's protocol model. The pair is removed when the caller's coroutine scope ends.
 * bindConsoleView is the entry point, and getInstance fetches the per-session service.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.ConsoleInfo
import com.jetbrains.rd.ide.model.DebuggerConsoleInfoModel
import com.jetbrains.rd.ide.model.getDebuggerConsoleInfoModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.protocolModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger

class BackendConsoleInfoHost(private val session: ClientProjectSession) : LifetimedService() {
    /**
     * incrementAndGet runs before use, so ids start at 1. The atomic counter keeps ids unique
     * across concurrent bind calls on this host.
     */
    private val idsCounter: AtomicInteger = AtomicInteger()

    /**
     * Looked up from the session on every access rather than stored in a field.
     */
    val model: DebuggerConsoleInfoModel
        get() = session.protocolModel.getDebuggerConsoleInfoModel()

    /**
     * Returns the new id, which the caller passes on to refer to this console info.
     */
    fun bindConsoleView(sessionCoroutineScope: CoroutineScope, consoleInfo: ConsoleInfo): Int =
      idsCounter.incrementAndGet().also { id ->
        model.consoleInfoIdsMapping[id] = consoleInfo
        // The launched coroutine only waits for the scope to be cancelled, so the id is removed
        // exactly when the session scope ends; it starts undispatched, so an early end still removes it.
        sessionCoroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
          try {
            awaitCancellation()
          } finally {
            // NonCancellable lets the removal run although the coroutine is already cancelled; the
            // mapping is changed on the EDT.
            withContext(NonCancellable + Dispatchers.EDT) {
              model.consoleInfoIdsMapping.remove(id)
            }
          }
        }
      }

    companion object {
        /**
         * The project session is cast to ClientSession to reach its service container; any other
         * session type throws ClassCastException.
         */
        fun getInstance(session: ClientProjectSession): BackendConsoleInfoHost = (session as ClientSession).service()
    }
}
