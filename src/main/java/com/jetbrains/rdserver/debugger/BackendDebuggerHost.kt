/*
 * Mirrors backend debugger state into the protocol DebuggerModel for one client project session,
 * but only when split debugger mode is off and that client is a controller with the lux debugger
 * registry flag set. In that case it subscribes to debugger manager events. Each started debug
 * process gets a lifetime nested in the service lifetime, an optional port-forwarding session, and
 * a session listener that publishes or clears a light suspend context. Both per-process records
 * live in concurrent maps keyed by XDebugProcess: processStopped removes them, and
 * sendDebuggerLuxComponent reads them to publish the port-forwarding session under a lux id.
 * Companion helpers locate the service and derive run configuration details for a debug session.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.execution.impl.RunnerAndConfigurationSettingsImpl
import com.intellij.execution.impl.isOfSameType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.impl.EditorMouseHoverPopupControl
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.util.registry.Registry
import com.intellij.xdebugger.SplitDebuggerMode
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerManagerListener
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.jetbrains.codeWithMe.model.DebuggerModel
import com.jetbrains.codeWithMe.model.LightSuspendContextModel
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.codeWithMe.model.debuggerModel
import com.jetbrains.rd.platform.codeWithMe.debugger.CommonDebuggerHost
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.getProtocolModel
import com.jetbrains.rdserver.execution.configurations.BackendRunContentHost
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import com.jetbrains.rdserver.vfs.bind

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BackendDebuggerHost(private val session: ClientProjectSession, private val coroutineScope: CoroutineScope) : CommonDebuggerHost() {
  /**
   * Holds an entry only when setupPortForwardingSession returned a non-null session, so
   * sendDebuggerLuxComponent does nothing for processes without port forwarding.
   */
  private val processToPFSession = ConcurrentHashMap<XDebugProcess, SessionPortForwarding>()
  /**
   * Each value is a child of serviceLifetime; terminating it ends the port-forwarding session
   * created with it and any pfSessions entry whose lifetime was intersected with it.
   */
  private val luxLifetimeMap = ConcurrentHashMap<XDebugProcess, LifetimeDefinition>()

  /**
   * Message bus connection bound to this host; it is disposed together with the host.
   */
  private val connection = project.messageBus.connect(this)

  init {
    // Binding runs once per host on the UI thread; if either check fails, no listener is
    // subscribed and the model is never updated by this class.
    serviceLifetime.launchOnUi {
      if (SplitDebuggerMode.isSplitDebugger()) return@launchOnUi
      if (useLuxDebugger(session.appSession)) {
        bindWithModelLuxDebugger()
      }
    }
  }

  val debuggerModel: DebuggerModel
    get() = session.getProtocolModel().debuggerModel

  private val project: Project
    get() = session.project

  private fun bindWithModelLuxDebugger() {
    fun clearSuspendContext() {
      // Suspend context writes to the model are always dispatched to the EDT through the host's
      // coroutine scope; clearing means setting it to null.
      coroutineScope.launch(Dispatchers.EDT) {
        debuggerModel.lightSuspendContext.set(null)
      }
    }

    fun updateSuspendContext() {
      val debugSession = XDebuggerManager.getInstance(project).getCurrentSession() ?: return
      // With no current session the model is left as it is, while a current session that is not
      // suspended clears it.
      val context = debugSession.getSuspendContext() ?: run { clearSuspendContext();return }

      val position: XSourcePosition? = debugSession.currentPosition

      // File id and line both stay null when the session has no current position, and the model
      // still receives the breakpoint guess.
      val fileId = position?.file?.let { v -> v.bind(session.appSession, false) }

      val lightSuspendContext = LightSuspendContextModel(fileId,
                                                         position?.line,
                                                         tryGuessIsOnBreakpoint(context, session))

      coroutineScope.launch(Dispatchers.EDT) {
        debuggerModel.lightSuspendContext.set(lightSuspendContext)
      }
    }

    connection.subscribe(XDebuggerManager.TOPIC, object : XDebuggerManagerListener {
      override fun processStarted(debugProcess: XDebugProcess) {
        if (serviceLifetime.isNotAlive) {
          return
        }

        // Nested in serviceLifetime, so disposing the host ends every per-process lifetime as
        // well.
        val processLifetime = LifetimeDefinition(serviceLifetime)
        luxLifetimeMap[debugProcess] = processLifetime

        PortForwardingSessionUtils.setupPortForwardingSession(processLifetime.lifetime, session.appSession, debugProcess.processHandler,
                                                              "debugToolWindowPort")?.let { pfSession ->
          processToPFSession[debugProcess] = pfSession
        }

        // debugProcess itself is not a session, let's try to "listen" to the debugSession event
        debugProcess.session.addSessionListener(object : XDebugSessionListener {
          // Reads the manager's current session rather than this process's session, so a pause
          // here publishes whichever session is current.
          override fun sessionPaused() {
            updateSuspendContext()
          }

          override fun sessionResumed() {
            clearSuspendContext()
          }

          override fun sessionStopped() {
            clearSuspendContext()
          }
        })

        // Registered against serviceLifetime rather than processLifetime, so it outlives the
        // process; the model flag is the inverse of isDisabled and only changes for this project.
        EditorMouseHoverPopupControl.getInstance().addListener(
          { holder, isDisabled ->
            if (holder === project) runInEdt {
              debuggerModel.isMouseHoverPopupsEnabled.set(!isDisabled)
            }
          }, serviceLifetime.createNestedDisposable())
      }

      override fun processStopped(debugProcess: XDebugProcess) {
        // Once serviceLifetime is dead, its child lifetimes are already terminated, so the map
        // cleanup is skipped.
        runInEdt {
          if (serviceLifetime.isNotAlive) {
            return@runInEdt
          }

          luxLifetimeMap.remove(debugProcess)?.terminate()
          processToPFSession.remove(debugProcess)
        }
      }

      override fun currentSessionChanged(previousSession: XDebugSession?, currentSession: XDebugSession?) {
        if (serviceLifetime.isNotAlive) {
          return
        }
        // Switching the current session republishes the suspend context for the new one, or leaves
        // it when there is none.
        updateSuspendContext()
      }
    })

  }

  /**
   * Publishes pfSession under luxId for as long as both the caller's lifetime and the process
   * lifetime are alive; returns early if the process has no lifetime or no port-forwarding
   * session.
   */
  internal fun sendDebuggerLuxComponent(lifetime : Lifetime, luxId : Int, debugProcess : XDebugProcess) {
    val processLifetime : Lifetime = luxLifetimeMap[debugProcess] ?: return
    val pfSession = processToPFSession[debugProcess] ?: return
    runInEdt { debuggerModel.pfSessions.addUnique(lifetime.intersect(processLifetime), luxId, pfSession) }
  }

  companion object {
    internal fun isIdBased(session: XDebugSession): Boolean {
      // Returns false when the session is not an XDebugSessionImpl or has no execution
      // environment.
      val sessionImpl = session as? XDebugSessionImpl ?: return false
      val env = sessionImpl.executionEnvironment ?: return false
      return BackendRunContentHost.isIdBased(sessionImpl.project, sessionImpl.runProfile, env.executor, sessionImpl.consoleView)
    }

    /**
     * Looks for the first registered settings that isOfSameType matches against a fresh wrapper of
     * the run configuration. It returns an empty string when the profile is not a RunConfiguration
     * or nothing matches.
     */
    internal fun getUniqueID(session: XDebugSession): String {
      val runProfile = session.runProfile
      if (runProfile is RunConfiguration) {
        val runManager = RunManagerImpl.getInstanceImpl(session.project)
        val settings = RunnerAndConfigurationSettingsImpl(runManager, runProfile)
        val existingSettings = runManager.allSettings.firstOrNull { settings.isOfSameType(it) }
        return existingSettings?.uniqueID ?: ""
      }
      return ""
    }

    internal fun guessTestFramework(session: XDebugSession): String {
      // Returns an empty string under the same conditions that make isIdBased return false.
      val sessionImpl = session as? XDebugSessionImpl ?: return ""
      val env = sessionImpl.executionEnvironment ?: return ""
      return BackendRunContentHost.tryGetTestFramework(sessionImpl.project, sessionImpl.runProfile, env.executor, sessionImpl.consoleView)
    }

    fun getInstance(session: ClientProjectSession): BackendDebuggerHost =
      session.getService(BackendDebuggerHost::class.java) ?: error("Can't find service for $session")

    fun getInstance(project: Project, clientId: ClientId): BackendDebuggerHost {
      val session = ClientSessionsManager.getProjectSession(project, clientId)
      // Throws IllegalStateException when the client has no session for this project.
      checkNotNull(session) { "No project session found for clientId=$clientId" }

      return getInstance(session)
    }

    fun useLuxDebugger(session: ClientAppSession?): Boolean {
      // A null session or a non-controller yields false without the registry being read.
      return session?.isController == true && Registry.`is`("rdct.lux.debugger.toolwindow")
    }
  }
}
