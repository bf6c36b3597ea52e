/*
 * Mirrors command start and finish events into each remote client's patch engine. On start, every
 * remote session without an active patch gets an accumulating engine session opened, is recorded
 * in startedSessions, and receives a start item. On finish, only sessions with an active patch get
 * a finish item, and the engine session is closed only if it was recorded at start. A start must
 * therefore precede its finish for the close to happen.
 */
package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.impl.cmd.CmdEvent
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdPatchCmdBase
import com.jetbrains.rd.ide.model.RdPatchCmdFinish
import com.jetbrains.rd.ide.model.RdPatchCmdStart
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.codeWithMe.undo.AbstractUndoSpy
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.requests.BackendPatchEngineHost
import com.jetbrains.rdserver.requests.getEngine
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Pushes command start/finish items into the patch engine of every remote client session.
 */
class BackendUndoSpy : AbstractUndoSpy() {
  /**
   * Builds the start and finish items within the scope of one client app session at a time.
   */
  private val modelSupport = BackendCmdModelSupport()
  /**
   * Remote sessions for which withStartSession opened an engine session that withCloseSession must close.
   */
  private val startedSessions: MutableSet<ClientAppSession> = ConcurrentHashMap.newKeySet()

  override fun commandStarted0(cmdStartEvent: CmdEvent) {
    withStartSession("backend start spy") { session ->
      val item = createCmdStart(session, cmdStartEvent)
      pushChange(session, item)
    }
  }

  override fun commandFinished0(cmdFinishEvent: CmdEvent) {
    withCloseSession("backend finish spy") { session ->
      val item = createCmdFinish(session, cmdFinishEvent)
      pushChange(session, item)
    }
  }

  override fun currentCmdEvent(): CmdEvent? {
    throw UnsupportedOperationException("currentCmdEvent")
  }

  override fun markCurrentCommandAsBackendOnly() {
    throw UnsupportedOperationException("markCurrentCommandAsBackendOnly")
  }

  private fun createCmdStart(session: ClientAppSession, cmdEvent: CmdEvent): RdPatchCmdStart {
    return modelSupport.withClientAppSession(session) { cmdEvent.getPatchCmdStart()}
  }

  private fun createCmdFinish(session: ClientAppSession, cmdEvent: CmdEvent): RdPatchCmdFinish {
    return modelSupport.withClientAppSession(session) { cmdEvent.getPatchCmdFinish() }
  }

  private fun withStartSession(name: String, block: (ClientAppSession) -> Unit) {
    withSession(true) { session ->
      if (session.hasActivePatch()) {
        startedSessions.remove(session)
        block(session)
        return@withSession
      }
      startedSessions.add(session)
      val operationDetails = "Executing command: $name, clientId: ${session.clientId}"
      // UNDISPATCHED makes the body run in the caller's thread up to its first suspension, rather
      // than waiting for an EDT dispatch.
      BackendPatchEngineHost.getInstance(session).scope.launch(Dispatchers.EDT + ClientId.coroutineContext(), CoroutineStart.UNDISPATCHED) {
        val engine = session.getEngine()
        // Tagged as a user change with the undo-spy reason and the class of the running command,
        // which is null when no command is running.
        val openSession = engine.openAccumulatingSession(isUser = true,
                                                         operationDetails,
                                                         ChangeReason.UNDO_SPY_COMMAND,
                                                         CommandProcessor.getInstance().currentCommand?.javaClass,
                                                         session as ClientSession)
        // Runs after opening, so the pushed start item lands in the new session's change scope.
        block(session)
        val def = LifetimeDefinition()
        try {
          // Global markup suppression is bound to def's lifetime and held while awaiting the
          // accumulating session. The finally block lifts it even if the wait fails or is
          // cancelled.
          BackendMarkupSuppressors.getInstance(session).globalSuppressor.suppress(def.lifetime, operationDetails)
          openSession.session.awaitCompleted()
        }
        finally {
          def.terminate()
        }
      }
    }
  }

  private fun withCloseSession(name: String, block: (ClientAppSession) -> Unit) {
    withSession { session ->
      block(session)
      // If session was not started, we shouldn't try to close it
      if (startedSessions.remove(session)) {
        session.getEngine().closeCurrentSession("After command finished: $name, clientId=${session.clientId}")
      }
    }
  }

  private fun withSession(isStart: Boolean = false, block: (ClientAppSession) -> Unit) {
    // With isStart true, every remote session is visited. Otherwise only sessions whose engine has
    // a current session are visited, so finish events skip clients with no open patch.
    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) { session ->
      if (isStart || session.hasActivePatch()) {
        block(session)
      }
    }
  }

  /**
   * An active patch means the engine, viewed as RdPatchEngine, has a non-null current session.
   */
  private fun ClientAppSession.hasActivePatch() = (getEngine() as RdPatchEngine).currentSession != null

  private fun pushChange(session: ClientAppSession, descriptor: RdPatchCmdBase) {
    // Each descriptor is wrapped in an RdCmdItem and added to whatever change scope the engine
    // currently has open.
    session.getEngine().currentChangeScope.pushChange(RdCmdItem(descriptor))
  }
}
