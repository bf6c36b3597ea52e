/*
 * Watches a launched process for ports it starts listening on and publishes each one as a
 * port-forwarding suggestion in a per-session SessionPortForwarding model for a controller client.
 * setupPortForwardingSession picks how ports are found: a native port watcher by pid, a process
 * listener when a pid provider resolves one, container bindings for remote processes, or a stdout
 * listener. Every found port goes through onPortForwardingAvailable, and a port that stops
 * listening goes through onPortStoppedListening. A message-bus listener from createSession keeps
 * each suggestion's forwardedPort in step with client socket state, while the shared sessions map
 * is changed only inside invokeLater blocks.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.impl.ProcessHandlerPidProvider
import com.intellij.execution.portsWatcher.ListeningPort
import com.intellij.execution.portsWatcher.ListeningPortHandler
import com.intellij.execution.portsWatcher.ListeningPortImpl
import com.intellij.execution.portsWatcher.PortListeningOptions
import com.intellij.execution.portsWatcher.ProcessPortsWatcher
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.platform.eel.provider.LocalEelDescriptor
import com.intellij.remote.RemoteProcess
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ExposedRdPortInfo
import com.jetbrains.codeWithMe.model.ForwardedRdPortInfo
import com.jetbrains.codeWithMe.model.PortForwardingSuggestion
import com.jetbrains.codeWithMe.model.RdPortId
import com.jetbrains.codeWithMe.model.SessionPortForwarding
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ContainerPortForwardingCollector
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortBinding
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortImpl
import org.jetbrains.annotations.ApiStatus
import java.util.UUID

@ApiStatus.Internal
object PortForwardingSessionUtils {
  /**
   * Binds one session's lifetime, model, client and origin label to the watcher callbacks, so
   * start and end events reach the shared handlers with the right session context.
   */
  private class ProcessListeningPortHandler(
    private val lifetime: Lifetime,
    private val sessionPortForwarding: SessionPortForwarding,
    private val clientAppSession: ClientAppSession,
    private val sessionOrigin: String,
  ) : ListeningPortHandler {
    override fun onPortListeningStarted(port: ListeningPort) {
      onPortForwardingAvailable(lifetime, sessionPortForwarding, clientAppSession, sessionOrigin, port)
    }

    override fun onPortListeningEnded(port: ListeningPort) {
      onPortStoppedListening(sessionPortForwarding, port)
    }
  }

  private val logger: Logger = thisLogger()

  /**
   * Shared by every session and keyed by suggestion id; addSuggestionToSessionMap scans it by
   * suggestedHostPort, so a port suggested in one session blocks new entries for that port from
   * any other session.
   */
  private val sessions: MutableMap<UUID, SuggestionHolder> = mutableMapOf()

  /**
   * A read-only view over the live map, not a snapshot, so later additions and removals show
   * through it.
   */
  val sessionsMap: Map<UUID, SuggestionHolder> get() = sessions

  /**
   * Returns null for non-controller clients or when per-client forwarding is disabled, and both
   * setup entry points then return null without watching anything.
   */
  private fun createSession(
    sessionLifetime: Lifetime,
    clientAppSession: ClientAppSession,
  ): SessionPortForwarding? {
    if (!clientAppSession.isController) return null
    if (!PerClientPortForwardingManager.getInstance(clientAppSession).isPortForwardingEnabled) return null

    val sessionPortForwarding = SessionPortForwarding()
    // Ending the lifetime fires sessionEnded later on the application thread rather than inside
    // the termination callback.
    sessionLifetime.onTermination {
      application.invokeLater {
        sessionPortForwarding.sessionEnded.fire(Unit)
      }
    }

    // Wire existing Rd Port Forwarding suggestions by port
    val perClientPortLifecycleListener = object : PerClientPortListener {
      // Ignores events for other clients, for other port implementations and for ports with no
      // suggestion yet, then maps the new socket state onto the suggestion's forwardedPort.
      override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
        if (clientAppSession != session) return
        if (port !is ForwardedPortImpl) return
        val suggestion = sessionPortForwarding.availablePorts[port.targetPortNumber] ?: return

        when (newState) {
          ServerSocketPortState.NotAssigned -> {
            logger.warn("Got NotAssigned state in listener. Should not be here")
            suggestion.forwardedPort.set(null)
          }
          is ServerSocketPortState.Assigned -> {
            // For example, target port 8080 assigned client port 51234 becomes a
            // ForwardedRdPortInfo with id (8080, uuid) whose clientPort is 51234.
            val portInfo = ForwardedRdPortInfo(RdPortId(port.targetPortNumber, port.myUuid)).apply {
              clientPort.set(newState.port)
            }
            suggestion.forwardedPort.set(portInfo)
          }
          is ServerSocketPortState.FailedToAssign -> {
            logger.warn("Failed to assign port ${port.targetPortNumber} on client side. Reason: ${newState.reason}")
            suggestion.forwardedPort.set(null)
          }
        }
      }

      // Clears only the forwarded info; the suggestion itself stays in availablePorts until the
      // process stops listening.
      override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
        if (clientAppSession != session) return
        sessionPortForwarding.availablePorts[port.targetPortNumber]?.let {
          it.forwardedPort.set(null)
        }
      }
    }

    // The nested disposable ties the subscription to the session lifetime, so the listener is
    // dropped when the session ends.
    application.messageBus
      .connect(sessionLifetime.createNestedDisposable())
      .subscribe(PerClientPortListener.TOPIC, perClientPortLifecycleListener)

    return sessionPortForwarding
  }


  /**
   * Can run twice for one port, once from the watcher and once from session termination; the
   * second run finds nothing in availablePorts and returns early.
   */
  private fun onPortStoppedListening(sessionPortForwarding: SessionPortForwarding, listeningPort: ListeningPort) {
    application.invokeLater {
      val portNumber = listeningPort.port
      val removedAvailablePort = sessionPortForwarding.availablePorts.remove(portNumber) ?: return@invokeLater
      val removedSuggestedPort = sessions.remove(removedAvailablePort.suggestionId)

      // A suggestion that never made it into sessions leaves the global manager untouched, so
      // ports forwarded by other means are not removed here.
      if (removedSuggestedPort == null) {
        if (logger.isDebugEnabled) {
          logger.debug("Port <$portNumber> does not exist in port forwarding sessions map.")
        }
        return@invokeLater
      }

      // Only the first TcpForwarding entry for this port number is removed; entries with other
      // configurations stay.
      val pfManager = GlobalPortForwardingManager.getInstance()
      pfManager.getPorts(portNumber).firstOrNull {
        it.configuration is PortConfiguration.TcpForwarding
      }?.let { port ->
        pfManager.removePort(port)
      }
    }
  }

  /**
   * Builds a suggestion for a newly listening port, fills it from forwardings that already exist,
   * and publishes it in availablePorts as the final step.
   */
  private fun onPortForwardingAvailable(
    sessionLifetime: Lifetime,
    sessionPortForwarding: SessionPortForwarding,
    clientAppSession: ClientAppSession,
    sessionOrigin: String,
    listeningPort: ListeningPort,
  ) {
    application.invokeLater {
      logger.info("Found port available for port forwarding: <port ${listeningPort.port}> (origin: $sessionOrigin)")

      // The lifetime can end between discovery and this deferred run, so a dead session gets no
      // suggestion.
      if (sessionLifetime.isNotAlive) {
        if (logger.isDebugEnabled) {
          logger.debug("Port Forwarding session lifetime is already terminated. Skip forwarding setup.")
        }
        return@invokeLater
      }

      // Repeated reports of the same port within one session are ignored.
      if (sessionPortForwarding.availablePorts[listeningPort.port] != null) {
        if (logger.isDebugEnabled) {
          logger.debug("Port <${listeningPort.port}> is already forwarded. Skip forwarding setup.")
        }
        return@invokeLater
      }

      val suggestion = createPortForwardingSuggestion(listeningPort.port)
      // The returned flag is not checked, so the suggestion is still published when the port is
      // already forwarded or suggested, but then it has no sessions entry and
      // onPortStoppedListening stops before touching the global manager.
      addSuggestionToSessionMap(clientAppSession, listeningPort.port, suggestion)

      // A termination callback is registered for each port so that ending the session tears each
      // one down through the same path as a stopped listener.
      sessionLifetime.onTermination {
        logger.info("Port forwarding session has been terminated. Stop port forwarding if needed for port: <${listeningPort.port}> (origin: $sessionOrigin)")
        onPortStoppedListening(sessionPortForwarding, listeningPort)
      }

      // Check if there are existing ForwardedPort instances for this port
      val perClientPortForwardingManager = PerClientPortForwardingManager.getInstance(clientAppSession)
      val association = perClientPortForwardingManager.getPorts(listeningPort.port)
      for (rawPort in association) {
        // Any other implementation throws inside the invokeLater block, aborting the run before
        // the suggestion reaches availablePorts.
        val port = rawPort as? ForwardedPortImpl ?: error("Unable to get Port instance from forwarded port: $rawPort")

        // Per-client TCP forwarding fills forwardedPort only when already assigned, and URL
        // exposures add one ExposedRdPortInfo each; other configurations are skipped.
        when (val configuration = port.configuration) {
          is PortConfiguration.PerClientTcpForwarding -> {
            val portState = configuration.serverSocketPortState
            if (portState is ServerSocketPortState.Assigned) {
              val portInfo = ForwardedRdPortInfo(RdPortId(port.targetPortNumber, port.myUuid)).apply {
                clientPort.set(portState.port)
              }
              suggestion.forwardedPort.set(portInfo)
            }
          }
          is PortConfiguration.UrlExposure -> {
            suggestion.exposedPorts.add(ExposedRdPortInfo(RdPortId(port.targetPortNumber, port.myUuid)).apply {
              exposedUrl.set(configuration.exposedUrl)
            })
          }
          else -> {
            //Nothing to do
          }
        }
      }


      // The empty handler is bound to the session lifetime. The suggestion is placed in
      // availablePorts after this, so the bus listener in createSession can find it only from then
      // on.
      suggestion.generateHttpScratch.advise(sessionLifetime) { }

      // Add to map
      sessionPortForwarding.availablePorts[listeningPort.port] = suggestion
    }
  }

  /**
   * Watches a pid directly and returns both the model and the watcher, or null when createSession
   * declines.
   */
  fun setupPortForwardingSession(
    sessionLifetime: Lifetime,
    clientAppSession: ClientAppSession,
    pid: Long,
    sessionOrigin: String,
    includePidItself: Boolean,
  ): PortForwardingSessionData? {
    val sessionPortForwarding = createSession(sessionLifetime, clientAppSession) ?: return null

    val listener = ProcessListeningPortHandler(sessionLifetime, sessionPortForwarding, clientAppSession, sessionOrigin)

    // INCLUDE_SELF_AND_CHILDREN also reports ports opened by the root pid; otherwise only its
    // descendants count.
    val listeningOptions = if (includePidItself) PortListeningOptions.INCLUDE_SELF_AND_CHILDREN else PortListeningOptions.INCLUDE_CHILDREN
    // The watcher runs in the session lifetime's coroutine scope and reports start and end through
    // the listener.
    val watcher = ProcessPortsWatcher.startWatching(
      eelDescriptor = LocalEelDescriptor,
      rootPid = pid,
      listener = listener,
      scope = sessionLifetime.coroutineScope,
      options = listeningOptions,
    )
    return PortForwardingSessionData(sessionPortForwarding, watcher)
  }

  /**
   * Picks one discovery path from the handler: a resolvable pid, a remote process behind a
   * BaseProcessHandler, or else the process output.
   */
  fun setupPortForwardingSession(
    sessionLifetime: Lifetime,
    clientAppSession: ClientAppSession,
    handler: ProcessHandler,
    sessionOrigin: String,
  ): SessionPortForwarding? {
    val sessionPortForwarding = createSession(sessionLifetime, clientAppSession) ?: return null

    // Providers are asked in order and the first non-null pid wins.
    val pid = ProcessHandlerPidProvider.EP_NAME.lazySequence().firstNotNullOfOrNull { it.getPid(handler) }
    if (pid != null) {
      val listener = ProcessListeningPortHandler(sessionLifetime, sessionPortForwarding, clientAppSession, sessionOrigin)
      val processListener = PortForwardingProcessListener(sessionLifetime, pid, listener)
      handler.addProcessListener(processListener)
    }
    else if (handler is BaseProcessHandler<*>) {
      // Remote processes of a BaseProcessHandler with no resolvable pid are handled only when they
      // are a RemoteProcess; any other process gets no listener.
      val targetProcess = handler.process
      if (targetProcess is RemoteProcess) {
        val collector = ContainerPortForwardingCollector.EP_NAME.extensionList
        val filteredPortsBinding = mutableMapOf<Int, PortBinding>()

        for (perContainerPortForwarding in collector) {
          val bindings = perContainerPortForwarding.collectForwardedPortsForRemoteProcess(targetProcess)
          for (binding in bindings) {
            // The first collector to report a port keeps it; for example, if two collectors both
            // report 3000, the second binding is only logged.
            filteredPortsBinding[binding.port]?.let {
              if (logger.isDebugEnabled) {
                logger.debug("The port: <${binding.port}> has already been added to the bindings. Skip adding new binding: $binding. Existing binding: $it")
              }
            } ?: run {
              filteredPortsBinding[binding.port] = binding
            }
          }
        }

        if (logger.isDebugEnabled) {
          logger.debug(filteredPortsBinding.values.joinToString(separator = "\n") { it.toString() }.let { "Collected ports from remote process:\n$it" })
        }

        // Container ports are pushed once with a fixed origin label and get no stop events, so
        // they are cleaned up only when the session lifetime ends.
        for (binding in filteredPortsBinding.values) {
          binding.bindings.forEach {
            val discoveredPort = ListeningPortImpl(it.port, null)
            onPortForwardingAvailable(sessionLifetime, sessionPortForwarding, clientAppSession, "Container Forwarded Ports", discoveredPort)
          }
        }
      }
    }
    else {
      // Otherwise use a process listener
      val processListener = PortForwardingStdoutPortListener(sessionLifetime,
                                                             onPortReady = { listeningPort ->
                                                               onPortForwardingAvailable(sessionLifetime, sessionPortForwarding, clientAppSession, sessionOrigin, listeningPort)
                                                             })

      // Ports are taken from the output as onPortReady reports them; this path never calls
      // onPortStoppedListening.
      handler.addProcessListener(processListener)
    }

    return sessionPortForwarding
  }

  /**
   * Returns the port number itself when any holder suggests it, so callers use it only as an
   * existence check.
   */
  private fun findSuggestedForwardedPort(portNumber: Int): Int? =
    sessions.values.find { it.suggestedHostPort == portNumber }?.suggestedHostPort

  /**
   * Each suggestion gets a fresh random id, which becomes its key in sessions.
   */
  private fun createPortForwardingSuggestion(portNumber: Int): PortForwardingSuggestion {
    return PortForwardingSuggestion(UUID.randomUUID(), portNumber)
  }

  /**
   * Records the suggestion and returns true only when no per-client forwarding exists for the port
   * and no holder in any session already suggests it.
   */
  private fun addSuggestionToSessionMap(
    clientAppSession: ClientAppSession,
    portNumber: Int,
    portSuggestion: PortForwardingSuggestion,
  ): Boolean {
    val isPortAlreadyForwarded = PerClientPortForwardingManager.getInstance(clientAppSession).getPorts(portNumber).isNotEmpty()
    val isPortAlreadyForwardedBySuggestion = findSuggestedForwardedPort(portNumber) != null

    if (isPortAlreadyForwarded || isPortAlreadyForwardedBySuggestion)
      return false
    else
      sessions[portSuggestion.suggestionId] = SuggestionHolder(portSuggestion)

    return true
  }
}
