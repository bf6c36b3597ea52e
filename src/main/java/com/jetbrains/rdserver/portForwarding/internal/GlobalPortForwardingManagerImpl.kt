/*
 * Application-wide port forwarding manager that creates forwarded ports and relays their events to
 * global listeners on the message bus. When the registry provider flag is on, construction syncs
 * the enabled flag with the registry and watches the inherited forwardedPorts collection,
 * attaching this object as listener to each port for that port's lifetime. Ports are built through
 * the inherited createPort or createDirectPort from a configuration (TCP forwarding or URL
 * exposure) and a presentation filled in by the caller's init lambda. The listener callbacks only
 * re-publish to GlobalPortListener.TOPIC.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.NlsContexts
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.configuration.GlobalTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.UrlExposureConfigurationImpl
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

@ApiStatus.Internal
class GlobalPortForwardingManagerImpl(private val coroutineScope: CoroutineScope) :
  PortForwardingManagerImpl(),
  GlobalPortForwardingManager,
  ForwardedPortListener {
  init {
    // When this flag is off, neither the registry sync nor the per-port event relay is set up, so
    // global listeners get no add, remove or change events.
    if (PortForwardingConfiguration.portForwardingInRegistryProviderEnabled) {
      onPortForwardingEnabledRegistryChange()
      // Publish add/remove events for every forwarded port and relay its changes to the global listeners
      forwardedPorts.view(serviceLifetime) { portLifetime, _, port ->
        portLifetime.onTermination {
          logger.info("Port forwarding lifetime has been terminated. Remove port from forwarding: <${port.targetPortNumber}>")
          // Returns null once the application is disposed, so a removal during shutdown is dropped
          // silently.
          globalPortListeners?.portRemoved(port = port)
        }
        logger.info("Add new forwarded port: <${port.targetPortNumber}>")
        // The nested disposable ends with portLifetime, so this listener detaches when the port is
        // removed and never outlives it.
        port.addPortListener(portLifetime.createNestedDisposable(), this)
        globalPortListeners?.portAdded(port = port)
      }
    }
  }

  override fun getPorts(): List<ForwardedPort> {
    // Only ports the filter treats as direct are returned; others in forwardedPorts stay hidden
    // from callers.
    return ForwardedPortsFilter.filterDirectForwardedPorts(forwardedPorts)
  }

  override fun getPorts(label: String): List<ForwardedPort> {
    // Label matching is exact and case-sensitive via Set.contains; an unknown label yields an
    // empty list.
    return ForwardedPortsFilter.filterDirectForwardedPorts(forwardedPorts).filter { it.labels.contains(label) }
  }

  /**
   * Resolved on every access rather than cached, so a publisher is never requested from a disposed
   * application's message bus.
   */
  private val globalPortListeners: GlobalPortListener?
    get() = if (!application.isDisposed)
      application.messageBus.syncPublisher(GlobalPortListener.TOPIC)
    else {
      null
    }

  /**
   * This and the relay methods below pass the event through unchanged; none touch the port.
   */
  override fun nameChanged(port: ForwardedPort, @Nls oldName: String?, @Nls newName: String?) {
    globalPortListeners?.nameChanged(port = port, oldName = oldName, newName = newName)
  }

  override fun descriptionChanged(port: ForwardedPort, @Nls oldDescription: String?, @Nls newDescription: String?) {
    globalPortListeners?.descriptionChanged(port = port, oldDescription = oldDescription, newDescription = newDescription)
  }

  override fun iconChanged(port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    globalPortListeners?.iconChanged(port, oldIcon, newIcon)
  }

  override fun tooltipChanged(
    port: ForwardedPort,
    @NlsContexts.Tooltip oldTooltip: String?,
    @NlsContexts.Tooltip newTooltip: String?,
  ) {
    globalPortListeners?.tooltipChanged(port, oldTooltip, newTooltip)
  }

  override fun becameReadOnly(port: ForwardedPort, @Nls reason: String?) {
    globalPortListeners?.becameReadOnly(port, reason)
  }

  override fun exposedUrlChanged(port: ForwardedPort, newUrl: String) {
    globalPortListeners?.exposedUrlChanged(port, newUrl)
  }

  override fun stateChanged(port: ForwardedPort, newState: ServerSocketPortState) {
    // Any call to this method throws, so no code path may deliver socket state events to this
    // manager.
    throw IllegalStateException("Port forwarding state change event should not be called in GlobalPortForwardingManager")
  }

  @Deprecated(
    message = "Scheduled for removal in 2025.1. Please use tryPortForward instead",
    replaceWith = ReplaceWith(expression = "tryForwardPort")
  )
  /**
   * Runs synchronously on the caller's thread, unlike tryForwardPort, which switches to the EDT
   * first.
   */
  override fun forwardPort(
    hostPortNumber: Int,
    portType: PortType,
    labels: Set<String>,
    init: (PortPresentation) -> Unit,
  ): ForwardedPort {
    val configuration = GlobalTcpForwardingConfigurationImpl(portType)
    // init runs on a fresh presentation before the port exists, so the port is created already
    // carrying the caller's name, icon and other settings.
    return PortPresentationImpl().apply(init).let { presentation ->
      createPort(hostPortNumber, labels, configuration, presentation)
    }
  }

  override suspend fun tryForwardPort(
    portNumber: Int,
    portType: PortType,
    labels: Set<String>,
    init: (PortPresentation) -> Unit,
  ): PortForwardingResult {
    // ModalityState.any() lets the creation run on the EDT even while a modal dialog is open,
    // instead of waiting for it to close.
    return withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      val configuration = GlobalTcpForwardingConfigurationImpl(portType)
      val presentation = PortPresentationImpl().apply(init)
      createDirectPort(portNumber, configuration, presentation, labels)
    }
  }

  /**
   * Same path as forwardPort, but the URL exposure configuration makes the port publish exposedUrl
   * rather than open a TCP forward.
   */
  fun exposePort(hostPortNumber: Int, exposedUrl: String, labels: Set<String>, init: (PortPresentation) -> Unit): ForwardedPort {
    val configuration = UrlExposureConfigurationImpl(exposedUrl)
    return PortPresentationImpl().apply(init).let { presentation ->
      createPort(hostPortNumber, labels, configuration, presentation)
    }
  }

  private fun onPortForwardingEnabledRegistryChange() {
    // Reads the current registry value first, then the listener bound to coroutineScope keeps the
    // flag updated until that scope ends.
    portForwardingEnabled.set(PortForwardingConfiguration.portForwardingRegistryEnabled)
    PortForwardingConfiguration.addPortForwardingEnabledRegistryChangeListener(coroutineScope) {
      portForwardingEnabled.set(it.asBoolean())
    }
  }

  companion object {
    private val logger: Logger = logger<GlobalPortForwardingManager>()

    /**
     * Throws ClassCastException if the registered GlobalPortForwardingManager service is some
     * other implementation.
     */
    fun getInstance(): GlobalPortForwardingManagerImpl =
      application.service<GlobalPortForwardingManager>() as GlobalPortForwardingManagerImpl
  }
}
