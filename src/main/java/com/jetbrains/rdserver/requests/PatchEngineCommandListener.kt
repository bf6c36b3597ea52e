/*
 * Opens an accumulating patch-engine session for each remote client session when a local command
 * starts, and closes those sessions when the command finishes. Each command gets a fresh lifetime,
 * and ending it runs the close callbacks. Commands run while a foreign command is active are
 * skipped at both start and finish.
 */
package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.command.CommandEvent
import com.intellij.openapi.command.CommandListener
import com.intellij.openapi.command.impl.ForeignCommandProcessor
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PatchEngineCommandListener : CommandListener {
  /**
   * Calling next() terminates the previous lifetime, so sessions left open by an unfinished
   * command close before new ones open.
   */
  private val lifetimes = SequentialLifetimes(Lifetime.Eternal)

  override fun commandStarted(event: CommandEvent) {
    if (ForeignCommandProcessor.getInstance().currentCommand() != null) {
      return
    }

    val currentLifetime = lifetimes.next()

    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) { secondLvlClientSession ->
      val operationDetail = "Executing command: ${event.commandName}, clientId: ${ClientId.current}"
      // UNDISPATCHED runs the coroutine in place until its first suspension, so the session opens
      // and the close callback is registered before commandStarted returns.
      BackendPatchEngineHost.getInstance(secondLvlClientSession).scope.launch(Dispatchers.EDT + ClientId.coroutineContext(), start = CoroutineStart.UNDISPATCHED) {
        val session = secondLvlClientSession.engine.openAccumulatingSession(true,  operationDetail, ChangeReason.COMMAND, event.command.javaClass, secondLvlClientSession)

        currentLifetime.onTermination {
          if (!secondLvlClientSession.isDisposed) {
            secondLvlClientSession.engine.closeCurrentSession("After command finished: ${event.commandName}, clientId=${secondLvlClientSession.clientId}")
          }
        }

        // Markup stays suppressed until the accumulating session completes
        Lifetime.using { suppressLifetime ->
          BackendMarkupSuppressors.getInstance(secondLvlClientSession).globalSuppressor.suppress(suppressLifetime, operationDetail)

          val sessionCompletion = session.session
          // Suspends until completion; leaving Lifetime.using then terminates suppressLifetime,
          // lifting the markup suppression.
          sessionCompletion.awaitCompleted()
        }
      }
    }
  }

  override fun commandFinished(event: CommandEvent) {
    if (ForeignCommandProcessor.getInstance().currentCommand() != null) {
      return
    }

    // Fires each close callback registered on the current lifetime.
    lifetimes.terminateCurrent()
  }
}
