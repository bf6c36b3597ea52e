/*
 * Forwards and removes persisted ports for projects, keeping one application-wide record for
 * direct ports and none for reverse ones. Direct ports are reference-counted in a map guarded by a
 * lock. saveDirectPort adds a reference and asks the global forwarding manager to forward the port
 * only for the first one. removeDirectPort drops a reference and removes the TCP forwarding once
 * the count reaches zero. Reverse ports go straight to the per-client manager of the current
 * controller session, with no counting, and failures are logged rather than thrown.
 */
package com.jetbrains.rdserver.portForwarding.persist

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.getApplication
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps persisted forwarded ports alive.
 *
 * This is a simplified implementation that works globally for all clients and all projects.
 */
@Service
class PortForwardingPersistentManager {
  companion object {
    private val logger = thisLogger()

    /**
     * Returns the application service instance, so every caller shares the same reference-count
     * map.
     */
    fun getInstance() = service<PortForwardingPersistentManager>()
  }

  /**
   * Mapping of every forwarded direct port to the number of projects it's forwarded for.
   * The port is forwarded when the first reference is added, and removed when the number
   * drops back to zero.
   */
  private var globalDirectPortsState: MutableMap<ForwardedPortInfo, Int> = mutableMapOf()

  /**
   * Guards [globalDirectPortsState].
   */
  private val lock = Any()

  /**
   * Adds one project reference to a direct port and forwards it through the global manager only
   * when it had no references before.
   */
  suspend fun saveDirectPort(portInfo: ForwardedPortInfo) {
    if (logger.isDebugEnabled)
      logger.debug("Saving forwarded port ${portInfo.hostPort} to persistent storage. Is persistent allowed for direct ports: ${PortForwardingConfiguration.allowPersistingDirectPorts}")

    // Reads the old count and writes the incremented one inside the same lock, so two concurrent
    // callers cannot both see zero. For example, 0 becomes 1 and returns 0, which forwards; 1
    // becomes 2 and returns 1, which does nothing.
    val projectsPerPortCount = synchronized(lock) {
      globalDirectPortsState.getOrDefault(portInfo, 0).also {
        globalDirectPortsState[portInfo] = it + 1
      }
    }
    if (logger.isDebugEnabled)
      logger.debug("Got projects count per forwarded port: $projectsPerPortCount")

    // The count has already been incremented, so a failed or throwing forward is not retried by
    // later saves until the count returns to zero.
    if (projectsPerPortCount == 0) {
      // Add forwarded port if it is the first ref.
      try {
        val result = com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager.getInstance().tryForwardPort(portInfo.hostPort, portInfo.portType, portInfo.labels)

        when (result) {
          is com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.Success ->
            logger.info("Forwarding direct port was finished successfully: ${result.port}")
          is com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.Error ->
            logger.info("Forwarding direct port was finished with error: ${result.message}")
        }

      } catch (t: Throwable) {
        // The exception is logged and swallowed, and the incremented count is kept.
        logger.error("Failed to forward port: ${portInfo.hostPort}", t)
      }
    }
  }

  /**
   * Forwards a reverse port on every call, without counting, through the per-client manager of the
   * current controller session, and returns after a warning when there is no session.
   */
  suspend fun saveReversePort(portInfo: ReverseForwardedPortInfo) {
    if (logger.isDebugEnabled)
      logger.debug("Saving reverse forwarded port ${portInfo.localPort} to persistent storage. Is persistent allowed for reverse ports: ${PortForwardingConfiguration.allowPersistingReversePorts}")

    try {
      val controllerSession = getControllerSessionOrNull(getApplication())
      if (controllerSession == null){
        logger.warn("Failed to forward reverse port: ${portInfo.localPort}. Controller session is null.")
        return
      }

      val forwardingManager = com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager.getInstance(controllerSession)
      // Asks for portInfo.remotePort with the REASSIGN_WHEN_BUSY picking strategy.
      val attributes = com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes(portInfo.remotePort, com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortPickingStrategy.REASSIGN_WHEN_BUSY)

      val result = forwardingManager.tryForwardPort(portInfo.localPort, portInfo.portType, com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType.REVERSED, portInfo.labels, attributes)

      when (result) {
        is com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.Success ->
          logger.info("Forwarding reverse port was finished successfully: ${result.port}")
        is com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult.Error ->
          logger.info("Forwarding reverse port was finished with error: ${result.message}")
      }

    } catch (t: Throwable) {
      logger.error("Failed to forward port: ${portInfo.localPort}", t)
    }
  }

  /**
   * Drops one project reference to a direct port and removes its TCP forwarding when none remain.
   * If persisting direct ports is disabled, it returns before touching the count.
   */
  suspend fun removeDirectPort(forwardedPortInfo: ForwardedPortInfo) {
    if (!PortForwardingConfiguration.allowPersistingDirectPorts) {
      if (logger.isDebugEnabled)
        logger.debug("Skip remove port: <${forwardedPortInfo}>. Port forwarding is disabled in system settings.")
      return
    }

    if (logger.isDebugEnabled)
      logger.debug("Removing forwarded port <${forwardedPortInfo.hostPort}> from list of stored ports")

    withContext(Dispatchers.EDT) {
      // Decrements under the lock. A count of 2 becomes 1 and nothing is removed; 1 becomes 0 and
      // triggers removal. A port missing from the map is stored as -1.
      val projectsPerForwardedPortsNumber = synchronized(lock) {
        val removeRef = globalDirectPortsState.getOrDefault(forwardedPortInfo, 0).let {
          it - 1
        }

        globalDirectPortsState[forwardedPortInfo] = removeRef
        removeRef
      }
      if (logger.isDebugEnabled)
        logger.debug("Got projects count per forwarded port: $projectsPerForwardedPortsNumber")

      try {
        // Only an exact zero removes the forwarding, so negative counts leave the ports untouched.
        if (projectsPerForwardedPortsNumber == 0) {
          // Takes the first TCP forwarding registered for the host port and ignores other
          // configurations on that port.
          val portToRemove = com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager.getInstance().getPorts(forwardedPortInfo.hostPort)
          .firstOrNull { it.configuration is com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.TcpForwarding }

          if (logger.isDebugEnabled)
            logger.debug("Removing port: <${forwardedPortInfo.hostPort}> from forwarded ports")

          if (portToRemove != null) {
            com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager.getInstance().removePort(portToRemove)
            // The entry is dropped only after a forwarding was found and removed. If none was
            // found, the entry stays at 0, and the next save sees 0 and forwards again.
            synchronized(lock) {
              val removedPort = globalDirectPortsState.remove(forwardedPortInfo)
              if (removedPort == null) {
                "Port <${forwardedPortInfo.hostPort}> was not"
              }
            }
          }
        }
      } catch (e: Exception) {
        logger.error("Failed to remove port: ${forwardedPortInfo.hostPort}", e)
      }
    }
  }

  /**
   * Removes the first reversed forwarding of the current controller session that targets
   * portInfo.localPort. It runs on the EDT, and returns early when the setting is off, there is no
   * session or nothing matches.
   */
  suspend fun removeReversePort(portInfo: ReverseForwardedPortInfo) {
    if (!PortForwardingConfiguration.allowPersistingReversePorts) {
      if (logger.isDebugEnabled)
        logger.debug("Skip remove port: <${portInfo}>. Port forwarding is disabled in system settings.")
      return
    }

    if (logger.isDebugEnabled)
      logger.debug("Removing reverse forwarded port <${portInfo.localPort}> from list of stored ports")

    withContext(Dispatchers.EDT) {
      try {
        val controllerSession = getControllerSessionOrNull(getApplication())
        if (controllerSession == null){
          logger.warn("Failed to remove reverse port: ${portInfo.localPort}. Controller session is null.")
          return@withContext
        }

        // Matches on the target port number only, so it takes the first reversed port aimed at
        // localPort whatever its labels or type.
        val portToRemove = com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager.getInstance(controllerSession)
          .getPorts(com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType.REVERSED)
          .firstOrNull { it.targetPortNumber == portInfo.localPort }

        if (portToRemove == null){
          if (logger.isDebugEnabled)
            logger.debug("No ports to remove for reverse port: ${portInfo.localPort}")
          return@withContext
        }

        if (logger.isDebugEnabled)
          logger.debug("Removing port: <${portInfo.localPort}> from reverse forwarded ports")

        com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager.getInstance(controllerSession).removePort(portToRemove)
      } catch (e: Exception) {
        logger.error("Failed to remove port: ${portInfo.localPort}", e)
      }
    }
  }
}
