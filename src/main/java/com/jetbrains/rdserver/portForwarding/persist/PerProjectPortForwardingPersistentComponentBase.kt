/*
 * Saves a project's forwarded ports of one direction and restores them later, with subclasses
 * supplying the storage through the abstract hooks. Restoring starts in reloadPorts, which calls
 * the subclass's reloadPortsInternal on an IO coroutine; that method can use loadPorts to add each
 * saved entry. Saving and deleting pass through the public gates here before they reach the
 * subclass's internal methods.
 */
package com.jetbrains.rdserver.portForwarding.persist

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.thisLogger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * TState is the whole stored state handed to reloadPorts, and TStateEntry is one saved port within
 * it; portDirection is used only in log messages here.
 */
abstract class PerProjectPortForwardingPersistentComponentBase<TState, TStateEntry> (
  private val coroutineScope: CoroutineScope,
  private val portDirection: PortDirectionType) {

  companion object {
    private val logger = thisLogger()
  }

  /**
   * Lock object for subclasses to guard their shared state; the JVM getter for it is named
   * sharedStateLockOf.
   */
  protected val sharedStateLock = Object()
  @JvmName("sharedStateLockOf") protected fun getSharedStateLock() = sharedStateLock
  /**
   * Becomes true only after a reload finishes while persisting is allowed; it stays false if the
   * reload returns early or fails.
   */
  protected var stateLoaded = false

  protected abstract suspend fun reloadPortsInternal(state: TState)

  protected fun reloadPorts(state: TState) {
    // Returns at once, and the reload runs later on the IO dispatcher within the given scope, so
    // callers cannot assume the ports are loaded when this returns.
    coroutineScope.launch(Dispatchers.IO) {
      logger.debug { "Loading state for Port Forwarding of type: ${portDirection.name}"}
      if (!isPersistingAllowed()) return@launch
      reloadPortsInternal(state)
      stateLoaded = true
    }
  }

  protected suspend fun loadPorts(getPorts: () -> List<TStateEntry>,
                                  addFunction: suspend (TStateEntry) -> Unit,
                                  removeFunction: suspend (TStateEntry) -> Unit) {
    try {
      // Each entry is added on its own, so one failing add is logged and the remaining entries
      // still load.
      for (portState: TStateEntry in getPorts()) {
        try {
          addFunction(portState)
        }
        catch (e: Throwable) {
          logger.warn("failed to forward persistent port", e)
        }
      }
    }
    catch (e: CancellationException) { // on cancellation, remove every entry of the state again
      // getPorts is called again here, so removal acts on the list as it is now rather than on the
      // list iterated above.
      for (portToRemove in getPorts()) {
        removeFunction(portToRemove)
      }
      // Rethrown so the cancellation still reaches the launching coroutine.
      throw e
    }
  }

  protected abstract fun persistPortInternal(forwardedPort: ForwardedPort)

  protected abstract fun isPersistingAllowed(): Boolean

  protected abstract fun isPortAlreadyPersisted(portNumber: Int): Boolean

  /**
   * The checks run in order, and any failing one drops the port: persisting must be allowed, the
   * configuration must be TCP forwarding, and the target port must not be saved yet. For example,
   * a second call for target port 8080 stops at the third check.
   */
  fun persistPort(forwardedPort: ForwardedPort) {
    if (!isPersistingAllowed()) {
      logger.debug { "Persisting is not allowed for port type: ${portDirection.name}. Skip persisting port: ${forwardedPort.targetPortNumber}"}
      return
    }

    if (forwardedPort.configuration !is PortConfiguration.TcpForwarding) {
      logger.info("Unable to save Forwarded Port: <${forwardedPort.targetPortNumber}>. Port configuration is not TCP.")
      return
    }

    if (isPortAlreadyPersisted(forwardedPort.targetPortNumber)) {
      logger.debug { "Port of type ${portDirection.name} is already forwarded: <${forwardedPort.targetPortNumber}>. Skip persisting"}
      return
    }

    persistPortInternal(forwardedPort)
  }

  protected abstract fun deletePersistedPortInternal(forwardedPort: ForwardedPort)

  /**
   * Unlike persistPort, only the persisting-allowed check applies; no TCP or already-persisted
   * check is made before deletePersistedPortInternal.
   */
  fun deletePersistedPort(forwardedPort: ForwardedPort) {
    logger.debug { "Removing project port of type ${portDirection.name} from persistent state: <${forwardedPort.targetPortNumber}>"}
    if (!isPersistingAllowed()) {
      logger.debug { "Persisting is not allowed for port type: ${portDirection.name}. Skip deleting port: ${forwardedPort.targetPortNumber}"}
      return
    }
    deletePersistedPortInternal(forwardedPort)
  }
}
