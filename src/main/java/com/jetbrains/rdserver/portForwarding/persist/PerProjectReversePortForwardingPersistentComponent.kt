/*
 * Keeps a project-level, XML-persisted map from target port number to ReverseForwardedPortInfo for
 * reversed port forwarding, and mirrors changes into the application-wide
 * PortForwardingPersistentManager. The IDE state machinery calls loadState, which swaps in the new
 * state and reloads ports through the base class; a controller's project session triggers the same
 * reload once state has been loaded. Persisting and deleting a port update the map under the base
 * class's sharedStateLock and then call the manager asynchronously on the IO dispatcher.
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
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortValidator
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
@State(name = "PerProjectReversePortForwardingPersistentComponent")
@ApiStatus.Internal
internal class PerProjectReversePortForwardingPersistentComponent(
  internal val project: Project,
  private val coroutineScope: CoroutineScope
) : PerProjectPortForwardingPersistentComponentBase<PerProjectReversePortForwardingPersistentComponent.PersistentReversePortForwardingState, ReverseForwardedPortInfo>(
  coroutineScope,
  PortDirectionType.REVERSED
), PersistentStateComponent<PerProjectReversePortForwardingPersistentComponent.PersistentReversePortForwardingState> {
  /**
   * The map key is the port's target port number, which persistPortInternal also stores as
   * localPort; XMap writes it as an XML map under the reversePorts tag.
   */
  internal class PersistentReversePortForwardingState : BaseState() {
    @get:Tag("reversePorts")
    @get:XMap
    var reversePorts: MutableMap<Int, ReverseForwardedPortInfo> by map()
  }

  class ReverseForwardedPortsPersistComponentClientSessionListener : RemoteClientSessionListener {
    override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
      // Only a controller session reloads, and only when stateLoaded is set; before that,
      // loadState performs the reload itself.
      if (session.isController) {
        val component = getInstance(session.project)
        if (component.stateLoaded) {
          component.reloadPorts(component.internalState)
        }
      }
    }
  }

  companion object {
    private val LOG = Logger.getInstance(PerProjectReversePortForwardingPersistentComponent::class.java)

    fun getInstance(project: Project): PerProjectReversePortForwardingPersistentComponent = project.service()
  }

  /**
   * Replaced as a whole by loadState; reads and writes of it go through sharedStateLock.
   */
  private var internalState = PersistentReversePortForwardingState()

  /**
   * Returns the live object rather than a copy, so the serializer sees the entries that persist
   * and delete change.
   */
  override fun getState(): PersistentReversePortForwardingState {
    synchronized(sharedStateLock) {
      return internalState
    }
  }

  override fun isPersistingAllowed(): Boolean {
    return PortForwardingConfiguration.allowPersistingReversePorts
  }

  override fun isPortAlreadyPersisted(portNumber: Int): Boolean {
    synchronized(sharedStateLock) {
      return portNumber in internalState.reversePorts
    }
  }

  override fun loadState(state: PersistentReversePortForwardingState) {
    synchronized(sharedStateLock) {
      internalState = state
    }

    // The reload runs outside the lock, after the new state is in place.
    reloadPorts(state)
  }

  override suspend fun reloadPortsInternal(state: PersistentReversePortForwardingState) {
    val getPorts = {
      if (LOG.isDebugEnabled) {
        LOG.debug("Copying ports from state:\n" + state.reversePorts.values.joinToString(separator = "\n") { " - $it" })
      }
      synchronized(sharedStateLock) {
        // Copies the values to a list under the lock so filtering does not race with concurrent
        // persist or delete; a null result from validatePortInRange means the port is kept.
        state.reversePorts.values.toList().filter { ForwardedPortValidator.validatePortInRange(it.localPort) == null }
      }
    }

    val addPorts: suspend (ReverseForwardedPortInfo) -> Unit = { port ->
      PortForwardingPersistentManager.getInstance().saveReversePort(port)
    }

    val removePorts: suspend (ReverseForwardedPortInfo) -> Unit = { port ->
      PortForwardingPersistentManager.getInstance().removeReversePort(port)
    }

    // The three lambdas let the base class read the stored ports and push additions or removals to
    // the manager.
    loadPorts(getPorts, addPorts, removePorts)
  }

  override fun persistPortInternal(forwardedPort: ForwardedPort) {
    // Any configuration other than TCP forwarding throws IllegalStateException through error().
    val localPortConfiguration = forwardedPort.configuration as? PortConfiguration.TcpForwarding
                                 ?: error("Unexpected port configuration type: ${forwardedPort.configuration::class.simpleName}")
    // Ports that are not per-client reversed are skipped without being stored or logged.
    if (isPerClientReversedForwardedPort(forwardedPort.configuration)) {

      // Null presentation strings become empty strings, and both addresses are set to the loopback
      // host address.
      ReverseForwardedPortInfo(
        portName = forwardedPort.presentation.name ?: "",
        description = forwardedPort.presentation.description ?: "",
        portType = localPortConfiguration.type,
        localPort = forwardedPort.targetPortNumber,
        localAddress = InetAddress.getLoopbackAddress().hostAddress,
        remotePort = forwardedPort.counterpartPortNumber,
        remoteAddress = InetAddress.getLoopbackAddress().hostAddress,
        isReadOnly = forwardedPort.presentation.isReadOnly,
        readOnlyReason = forwardedPort.presentation.readOnlyStateReason ?: "",
        labels = forwardedPort.labels.toMutableSet()
      ).run {
        synchronized(sharedStateLock) {
          // Persisting the same target port number again overwrites the earlier entry.
          internalState.reversePorts[forwardedPort.targetPortNumber] = this
        }

        LOG.info("Saving reverse port: <${this.localPort}> to the persistent storage")

        // The manager save runs later on the IO dispatcher; this@run refers to the new info
        // object, not the component.
        coroutineScope.launch(Dispatchers.IO) {
          PortForwardingPersistentManager.getInstance().saveReversePort(this@run)
        }
      }
    }
  }

  override fun deletePersistedPortInternal(forwardedPort: ForwardedPort) {
    // remove returns the stored entry, or null if the port was never persisted.
    val portInfo = synchronized(sharedStateLock) {
      internalState.reversePorts.remove(forwardedPort.targetPortNumber)
    }

    // With no stored entry there is nothing to remove from the manager, so the method only logs at
    // debug level.
    if (portInfo == null) {
      if (LOG.isDebugEnabled) {
        LOG.debug("No ports to remove for reverse port: ${forwardedPort.targetPortNumber}")
      }
      return
    }

    // Both the log and the manager removal run inside the coroutine, after the map entry is
    // already gone.
    coroutineScope.launch(Dispatchers.IO) {
      LOG.info("Removing reverse port: ${portInfo.localPort} from the list of persisted ports")
      PortForwardingPersistentManager.getInstance().removeReversePort(portInfo)
    }
  }
}
