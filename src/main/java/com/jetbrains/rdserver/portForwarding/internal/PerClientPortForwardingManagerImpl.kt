/*
 * Keeps the set of forwarded ports for one client session. It copies the ports of the
 * application-wide global manager and adds ports requested for this client alone. During
 * construction it follows the global enabled flag and subscribes to global port events. It then
 * watches its own port collection to publish add and remove events for the client. Last, it
 * inherits, on the EDT, every port the global manager already holds. Each inherited port gets a
 * per-client configuration and its own copy of the global presentation, and changes on client
 * ports come back through the ForwardedPortListener overrides and are republished on the
 * PerClientPortListener topic with the session attached.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.NlsContexts
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ClientPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ClientPortAttributesProvider
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributesProvider
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortPickingStrategy
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toServerSocketPortPickingStrategy
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.UrlExposureConfigurationImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import javax.swing.Icon

/**
 * The session supplies the client id used in log names and is passed with every per-client event;
 * coroutineScope only runs the one-time inheritance of ports that already exist globally.
 */
@ApiStatus.Internal
class PerClientPortForwardingManagerImpl(private val session: ClientAppSession, private val coroutineScope: CoroutineScope) :
  PortForwardingManagerImpl(), PerClientPortForwardingManager, ForwardedPortListener {

  companion object {
    private val logger = Logger.getInstance(PerClientPortForwardingManager::class.java)

    /**
     * Used only as a fallback when the newer extension point yields no attributes, and only its
     * first registered provider is asked.
     */
    @Deprecated("Scheduled for removal in 2025.1")
    private val DEPRECATED_EP: ExtensionPointName<ClientPortAttributesProvider> = ExtensionPointName.create(
      "com.intellij.portForwarding.clientAttributesProvider")
    /**
     * Preferred source of client socket attributes for inherited global TCP ports; only the first
     * registered provider is consulted.
     */
    private val EP: ExtensionPointName<ServerSocketPortAttributesProvider> = ExtensionPointName.create(
      "com.intellij.portForwarding.serverSocketAttributesProvider")
  }

  /**
   * Log prefix that tells apart the managers of different clients.
   */
  private val name = "Port Forwarding for Client (id: ${session.clientId.value})"

  //first, subscribe to the global port events, and then
  //inherit the ports already forwarded by the global manager
  init {
    // The per-client enabled flag follows the global one for as long as serviceLifetime lives.
    GlobalPortForwardingManagerImpl.getInstance().portForwardingEnabled.flowInto(serviceLifetime, portForwardingEnabled)

    // The connection is parented to this manager, so the subscription ends when it is disposed.
    // Every handler first maps the global port to its client counterpart and returns quietly when
    // there is none.
    application.messageBus.connect(this).subscribe(GlobalPortListener.TOPIC, object: GlobalPortListener {
      override fun portAdded(port: ForwardedPort) {
        logger.info("$name Add port forwarding for port: <${port.targetPortNumber}>")
        // Errors are logged inside inheritPortFromGlobalManager, so a failing port cannot throw
        // out of the bus callback.
        inheritPortFromGlobalManager(port)
      }

      override fun portRemoved(port: ForwardedPort) {
        val clientPort = getClientPortForAppPort(port) ?: return
        removePort(clientPort)
        logger.info("$name Port is removed from forwarding: <${port.targetPortNumber}>")
      }

      override fun nameChanged(port: ForwardedPort, @Nls oldName: String?, @Nls newName: String?) {
        val clientPort = getClientPortForAppPort(port) ?: return

        // The global name is copied only while the client still shows the old global name. If the
        // global name goes "web" to "api" and the client shows "web", it becomes "api"; if the
        // client renamed it "mine", it stays "mine".
        if (clientPort.presentation.name == oldName) {
          if (logger.isDebugEnabled)
            logger.debug("$name Port forwarding name has been changed for port <${port.targetPortNumber}>: <$oldName> -> <$newName>")
          clientPort.presentation.name = newName
        }
      }

      override fun descriptionChanged(port: ForwardedPort, @Nls oldDescription: String?, @Nls newDescription: String?) {
        val clientPort = getClientPortForAppPort(port) ?: return

        // Same rule as for names: a description edited on the client side is not overwritten.
        if (clientPort.presentation.description == oldDescription) {
          if (logger.isDebugEnabled)
            logger.debug("$name Port forwarding description has been changed for port <${port.targetPortNumber}>: " +
                        "<$oldDescription> -> <$newDescription>")
          clientPort.presentation.description = newDescription
        }
      }

      override fun iconChanged(port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
        val clientPort = getClientPortForAppPort(port) ?: return

        // Icons are compared by equality with the old global icon, so a client-chosen icon
        // survives.
        if (clientPort.presentation.icon == oldIcon) {
          if (logger.isDebugEnabled)
            logger.debug("$name Port forwarding icon has been changed for port <${port.targetPortNumber}>")

          clientPort.presentation.icon = newIcon
        }
      }

      override fun tooltipChanged(port: ForwardedPort, @NlsContexts.Tooltip oldTooltip: String?, @NlsContexts.Tooltip newTooltip: String?) {
        val clientPort = getClientPortForAppPort(port) ?: return

        // Same guard as above, so a client tooltip survives global tooltip updates.
        if (clientPort.presentation.tooltip == oldTooltip) {
          if (logger.isDebugEnabled)
            logger.debug("$name Port forwarding tooltip has been changed for port <${port.targetPortNumber}>: <$oldTooltip> -> <$newTooltip>")

          clientPort.presentation.tooltip = newTooltip
        }
      }

      override fun becameReadOnly(port: ForwardedPort, @Nls reason: String?) {
        val clientPort = getClientPortForAppPort(port) ?: return
        // Read-only only goes one way here; once the client port is read-only, later notices are
        // ignored and its reason is not replaced.
        if (!clientPort.presentation.isReadOnly) {
          if (logger.isDebugEnabled)
            logger.debug("$name Port forwarding set readonly state for port <${port.targetPortNumber}>: $reason")

          clientPort.presentation.makeReadOnly(reason)
        }
      }

      override fun exposedUrlChanged(port: ForwardedPort, newUrl: String) {
        val clientPort = getClientPortForAppPort(port) ?: return
        // Assumes the matched client port carries UrlExposureConfigurationImpl, which
        // createConfiguration and exposePort build for URL exposure.
        val configuration = clientPort.configuration as UrlExposureConfigurationImpl

        if (logger.isDebugEnabled)
          logger.debug("$name Port forwarding exposed URL has been changed for port <${port.targetPortNumber}>: $newUrl")

        configuration.exposedUrl = newUrl
      }
    })

    // Notify per-client listeners about ports added to and removed from this manager
    forwardedPorts.view(serviceLifetime) { portLifetime: Lifetime, _, port ->
      portLifetime.onTermination {
        // The handler is registered before the add notification, so a port whose lifetime ends
        // always gets a removal event.
        logger.info("$name Lifetime has been terminated for port <${port.targetPortNumber}>. Remove port from forwarding.")
        perClientPortListeners.portRemoved(session, port)
      }

      logger.info("$name Add new forwarded port: <${port.targetPortNumber}>")
      // The nested disposable detaches this listener when the port leaves the collection, so no
      // events arrive for removed ports.
      port.addPortListener(portLifetime.createNestedDisposable(), this)

      // Published after the listener is attached, so listeners reacting to the add already see
      // later changes relayed.
      perClientPortListeners.portAdded(session, port)
    }

    // Inherit the ports already forwarded by the global manager, on EDT
    coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      // Launched at the end of init, after the bus subscription exists. ModalityState.any lets it
      // run even while a modal dialog is open.
      for (globalForwardedPort in GlobalPortForwardingManagerImpl.getInstance().ports) {
        inheritPortFromGlobalManager(globalForwardedPort)
      }
    }
  }

  override fun getPorts(directionType: PortDirectionType): List<ForwardedPort> {
    // Returns only the ports whose configuration matches the requested direction.
    return ForwardedPortsFilter.filterPortsByDirection(forwardedPorts, directionType)
  }

  private fun inheritPortFromGlobalManager(port: ForwardedPort) {
    // Any throwable is logged rather than propagated, so one bad port cannot stop the loop over
    // existing ports or break the bus listener.
    try {
      val configuration = createConfiguration(port)
      // A copy, so edits to the client presentation stay on the client side and the global
      // presentation is untouched.
      val presentation = PortPresentationImpl(port.presentation)

      // Inherited ports are always direct, keep the global target number and labels, and an Error
      // result is only logged.
      val result = createDirectPort(port.targetPortNumber, configuration, presentation, port.labels)
      if (result is PortForwardingResult.Error) {
        logger.warn("Error inheriting port from global port forwarding manager: ${result.message}")
      }
    }
    catch (t: Throwable) {
      logger.warn("Undefined error on forwarding port from global port forwarding manager", t)
    }
  }

  private fun createConfiguration(port: ForwardedPort): PortConfiguration {
    // Only global TCP forwarding and URL exposure can be inherited; any other configuration throws
    // here, and the caller catches and logs it.
    val configuration = when (val configuration = port.configuration) {
      is PortConfiguration.GlobalTcpForwarding -> {
        // Attributes from the deprecated provider are converted to the newer attribute type so
        // both sources yield the same kind.
        val globalClientAttributes = DEPRECATED_EP.point.extensionList.firstOrNull()?.getAttributes(session, port)?.let {
          ServerSocketPortAttributes(it.preferredPortNumber, it.strategy.toServerSocketPortPickingStrategy())
        }

        val globalClientAttributes_v2 = EP.point.extensionList.firstOrNull()?.getAttributes(session, port)
        // Precedence is new provider, then deprecated provider, then the host port itself. For
        // global port 8080 with no providers, the client asks for 8080 and takes another port if
        // it is busy.
        PerClientTcpForwardingConfigurationImpl(configuration.type,
                                                globalClientAttributes_v2 ?: globalClientAttributes ?:
                                                ServerSocketPortAttributes(port.targetPortNumber,
                                                                           ServerSocketPortPickingStrategy.REASSIGN_WHEN_BUSY))
      }

      is PortConfiguration.UrlExposure -> UrlExposureConfigurationImpl(configuration.exposedUrl)

      else -> error("Unexpected port configuration " + configuration.javaClass)
    }
    return configuration
  }

  /**
   * @param clientPortAttributes the hints on what strategy to use when picking the port in the client.
   */
  @Deprecated("Scheduled for removal in 2025.1",
              ReplaceWith("com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager.tryForwardPort",
                          "com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes"))
  /**
   * Always creates a direct TCP port; the old attribute type is converted first, and init fills a
   * fresh presentation before the port exists.
   */
  override fun forwardPort(
    hostPortNumber: Int,
    portType: PortType,
    labels: Set<String>,
    clientPortAttributes: ClientPortAttributes,
    init: (PortPresentation) -> Unit,
  ): ForwardedPort {
    val configuration = definePerClientConfiguration(PortDirectionType.DIRECT,
                                                     portType,
                                                     clientPortAttributes.toServerSocketPortAttributes())
    val presentation = PortPresentationImpl()
    init(presentation)
    // toSet makes a new set, so later changes to the caller's labels do not reach the port.
    return createPort(hostPortNumber, labels.toSet(), configuration, presentation)
  }

  @Deprecated("API is planned to be moved to Platform soon. Please see RDCT-1406 for details.")
  override suspend fun tryForwardPort(
    portNumber: Int,
    portType: PortType,
    directionType: PortDirectionType,
    labels: Set<String>,
    serverSocketPortAttributes: ServerSocketPortAttributes,
    init: (PortPresentation) -> Unit,
  ): PortForwardingResult =
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      // Runs on the EDT under any modality, so the init callback also runs there.
      val configuration = definePerClientConfiguration(directionType, portType, serverSocketPortAttributes)
      val presentation = PortPresentationImpl()
      init(presentation)
      // The direction picks both the configuration class and the create function, and the result
      // is returned unchanged, errors included.
      when (directionType) {
        PortDirectionType.DIRECT -> createDirectPort(portNumber, configuration, presentation, labels)
        PortDirectionType.REVERSED -> createReversePort(portNumber, configuration, presentation, labels)
      }
    }

  override fun exposePort(
    hostPortNumber: Int,
    exposedUrl: String,
    labels: Set<String>,
    init: (PortPresentation) -> Unit,
  ): ForwardedPort {
    // URL exposure has no direction or socket attributes; the configuration holds only the URL.
    val configuration = UrlExposureConfigurationImpl(exposedUrl)
    val presentation = PortPresentationImpl()
    init(presentation)
    return createPort(hostPortNumber, labels.toSet(), configuration, presentation)
  }

  /**
   * These overrides relay changes from ports this manager listens to, attached in the view over
   * forwardedPorts, adding the session so subscribers know which client is affected.
   */
  override fun nameChanged(port: ForwardedPort, @Nls oldName: String?, @Nls newName: String?) {
    perClientPortListeners.nameChanged(session, port, oldName, newName)
  }

  override fun descriptionChanged(port: ForwardedPort, @Nls oldDescription: String?, @Nls newDescription: String?) {
    perClientPortListeners.descriptionChanged(session, port, oldDescription, newDescription)
  }

  override fun iconChanged(port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    perClientPortListeners.iconChanged(session, port, oldIcon, newIcon)
  }

  override fun tooltipChanged(port: ForwardedPort, @NlsContexts.Tooltip oldTooltip: String?, @NlsContexts.Tooltip newTooltip: String?) {
    perClientPortListeners.tooltipChanged(session, port, oldTooltip, newTooltip)
  }

  override fun becameReadOnly(port: ForwardedPort, @Nls reason: String?) {
    perClientPortListeners.becameReadOnly(session, port, reason)
  }

  override fun exposedUrlChanged(port: ForwardedPort, newUrl: String) {
    perClientPortListeners.exposedUrlChanged(session, port, newUrl)
  }

  /**
   * Socket state changes have no global counterpart handler above; they come only from the client
   * ports themselves.
   */
  override fun stateChanged(port: ForwardedPort, newState: ServerSocketPortState) {
    perClientPortListeners.stateChanged(session, port, newState)
  }

  /**
   * Fetched from the application message bus on each use; syncPublisher delivers to subscribers
   * synchronously on the calling thread.
   */
  private val perClientPortListeners: PerClientPortListener
    get() = application.messageBus.syncPublisher(PerClientPortListener.TOPIC)

  /**
   * TCP global ports match the first client port with the same target number, whatever its
   * configuration. URL exposure also needs an equal URL: global 3000 at URL A does not match
   * client 3000 at URL B. Other kinds give null.
   */
  private fun getClientPortForAppPort(forwardedPort: ForwardedPort): ForwardedPort? {
    if (logger.isDebugEnabled)
      logger.debug("Get client port for forwarded host port: <${forwardedPort.targetPortNumber}>")

    val clientPort = when (val configuration = forwardedPort.configuration) {
      is PortConfiguration.GlobalTcpForwarding -> forwardedPorts.firstOrNull { it.targetPortNumber == forwardedPort.targetPortNumber }

      is PortConfiguration.UrlExposure -> forwardedPorts.firstOrNull {
        it.targetPortNumber == forwardedPort.targetPortNumber
        && configuration.exposedUrl == (it.configuration as? PortConfiguration.UrlExposure)?.exposedUrl
      }

      else -> null
    }

    if (logger.isDebugEnabled)
      logger.debug("Client port that is forwarded to host port <${forwardedPort.targetPortNumber}>: $clientPort")

    return clientPort
  }

  /**
   * Both directions get the same port type and socket attributes; only the configuration class
   * differs.
   */
  private fun definePerClientConfiguration(
    direction: PortDirectionType,
    portType: PortType,
    serverSocketPortAttributes: ServerSocketPortAttributes
  ): PortConfiguration.TcpForwarding {
    val configuration = when (direction) {
      PortDirectionType.DIRECT -> PerClientTcpForwardingConfigurationImpl(portType, serverSocketPortAttributes)
      PortDirectionType.REVERSED -> PerClientTcpReversedForwardingConfigurationImpl(portType, serverSocketPortAttributes)
    }
    return configuration
  }

}
