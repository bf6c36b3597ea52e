/*
 * Keeps a per-project record of direct forwarded ports, stored as a map from host port number to
 * ForwardedPortInfo that the platform's persistent-state mechanism serializes. Every write first
 * changes the in-memory map under the base class's shared lock, then copies the change to
 * PortForwardingPersistentManager in a coroutine on the IO dispatcher. When state is loaded, or
 * when a controller's project session starts after loading, the stored ports are range-filtered
 * and passed to the base class's loadPorts, with add and remove callbacks that call that same
 * manager.
 */
package com.jetbrains.rdserver.portForwarding.persist

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.annotations.Tag
import com.intellij.util.xmlb.annotations.XMap
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortValidator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
@State(name = "PerProjectDirectPortForwardingPersistentComponent")
@ApiStatus.Internal
class PerProjectDirectPortForwardingPersistentComponent(
  internal val project: Project,
  private val coroutineScope: CoroutineScope,
) : PerProjectPortForwardingPersistentComponentBase<PerProjectDirectPortForwardingPersistentComponent.PersistentPortForwardingState, ForwardedPortInfo>(
    coroutineScope,
    PortDirectionType.DIRECT
  ),
  PersistentStateComponent<PerProjectDirectPortForwardingPersistentComponent.PersistentPortForwardingState> {

  /**
   * The map is keyed by host port number, so it holds at most one entry per port, and persisting
   * the same port again overwrites the earlier info.
   */
  class PersistentPortForwardingState : BaseState() {
    @get:XMap
    @get:Tag("ports")
    var directPorts: MutableMap<Int, ForwardedPortInfo> by map()
  }

  /**
   * Restores ports only for controller sessions, and only once the base class reports the state as
   * loaded.
   */
  class DirectForwardedPortsPersistComponentClientSessionListener : RemoteClientSessionListener {
    override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
      if (session.isController) {
        val stateComponent = getInstance(session.project)
        if (stateComponent.stateLoaded)
          stateComponent.reloadPorts(stateComponent.internalState)
      }
    }
  }

  companion object {
    fun getInstance(project: Project): PerProjectDirectPortForwardingPersistentComponent = project.service()

    private val logger = Logger.getInstance(PerProjectDirectPortForwardingPersistentComponent::class.java)
  }

  private var internalState = PersistentPortForwardingState()

  /**
   * Returns the live object, not a copy, so the serializer sees every later change to the map.
   */
  override fun getState(): PersistentPortForwardingState = synchronized(getSharedStateLock()) { internalState }

  override fun loadState(state: PersistentPortForwardingState) {
    // The swap is done under the lock, but reloadPorts runs outside it; reloadPortsInternal takes
    // the lock again when it reads the ports.
    synchronized(getSharedStateLock()) { this.internalState = state }
    reloadPorts(state)
  }

  override fun isPersistingAllowed(): Boolean = PortForwardingConfiguration.allowPersistingDirectPorts

  override fun isPortAlreadyPersisted(portNumber: Int): Boolean = synchronized(getSharedStateLock()) {
    internalState.directPorts.containsKey(portNumber)
  }

  override suspend fun reloadPortsInternal(state: PersistentPortForwardingState) = loadPorts(
    getPorts = {
      if (logger.isDebugEnabled) {
        logger.debug("Copying ports from state:\n" + state.directPorts.values.joinToString("\n") { " - $it" })
      }
      synchronized(getSharedStateLock()) {
        // only ports whose host port lies in the valid range are restored
        state.directPorts.values.toList().filter { portInfo ->
          ForwardedPortValidator.validatePortInRange(portInfo.hostPort) == null
        }
      }
    },
    addFunction = { portInfo ->
      PortForwardingPersistentManager.getInstance().saveDirectPort(portInfo)
    },
    removeFunction = { portInfo ->
      PortForwardingPersistentManager.getInstance().removeDirectPort(portInfo)
    }
  )

  override fun persistPortInternal(forwardedPort: ForwardedPort) {
    val targetPortNumber = forwardedPort.targetPortNumber
    val portConfiguration = forwardedPort.configuration
    // Only TCP configurations are accepted; any other type throws IllegalStateException before
    // anything is stored.
    val typedPortConfiguration = portConfiguration as? PortConfiguration.TcpForwarding ?: error(
      "Unexpected port configuration type: ${portConfiguration::class.simpleName}"
    )
    val portType = typedPortConfiguration.type
    // A missing name or description is stored as an empty string.
    val portInfo = ForwardedPortInfo(
      hostPort = targetPortNumber,
      portType = portType,
      description = forwardedPort.presentation.description ?: "",
      portName = forwardedPort.presentation.name ?: "",
      isReadOnly = forwardedPort.presentation.isReadOnly,
      labels = forwardedPort.labels
    )
    synchronized(getSharedStateLock()) {
      internalState.directPorts[targetPortNumber] = portInfo
    }

    logger.info("Saving direct port: <${portInfo.hostPort}> to the persistent storage")

    // The manager write runs in the background, but the map was updated first, so
    // isPortAlreadyPersisted already returns true for this port.
    coroutineScope.launch (Dispatchers.IO) {
      PortForwardingPersistentManager.getInstance().saveDirectPort(portInfo)
    }
  }

  override fun deletePersistedPortInternal(forwardedPort: ForwardedPort) {
    // When persisting is off, nothing is removed, so entries saved earlier stay in the map.
    if (!PortForwardingConfiguration.allowPersistingDirectPorts) {
      logger.debug("Persist direct ports is disabled. Skip removing port: ${forwardedPort.targetPortNumber} from the list of persisted ports")
      return
    }

    val removedPort = synchronized(getSharedStateLock()) {
      internalState.directPorts.remove(forwardedPort.targetPortNumber)
    }

    // Only a port that was actually in the map leads to a manager removal; removing an unknown
    // port does nothing.
    removedPort?.let {
      coroutineScope.launch (Dispatchers.IO) {
        logger.info("removing port: ${removedPort.hostPort} from the list of stored ports")
        PortForwardingPersistentManager.getInstance().removeDirectPort(removedPort)
      }
    }
  }
}
