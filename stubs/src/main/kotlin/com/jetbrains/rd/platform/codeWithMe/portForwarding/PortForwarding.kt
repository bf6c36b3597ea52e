// Stand-in for the protocol library's IDE integration: forwarded ports, their configurations, presentation, managers and listeners.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.messages.Topic
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.intellij.openapi.application.ApplicationManager
import javax.swing.Icon

enum class PortType { TCP, NON_USER_TCP }

enum class PortDirectionType { DIRECT, REVERSED }

/** How a port on this side reaches its counterpart on the other. */
interface PortConfiguration {
  interface UrlExposure : PortConfiguration {
    val exposedUrl: String
  }

  interface TcpForwarding : PortConfiguration {
    val type: PortType
  }

  interface GlobalTcpForwarding : TcpForwarding

  interface PerClientTcpForwarding : TcpForwarding {
    val serverSocketPortState: ServerSocketPortState
  }

  interface PerClientTcpDirectForwarding : PerClientTcpForwarding

  interface PerClientTcpReversedForwarding : PerClientTcpForwarding
}

fun isForwardedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.TcpForwarding

@JvmName("isExposedPortOf")
fun PortConfiguration.isExposedPort(): Boolean = this is PortConfiguration.UrlExposure

val PortConfiguration.isExposedPort: Boolean @JvmName("getIsExposedPort") get() = isExposedPort()

fun isGlobalForwardedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.GlobalTcpForwarding

@JvmName("isGlobalForwardedPortOf")
fun PortConfiguration.isGlobalForwardedPort(): Boolean = isGlobalForwardedPort(this)

val PortConfiguration.isGlobalForwardedPort: Boolean @JvmName("getIsGlobalForwardedPort") get() = isGlobalForwardedPort(this)

fun isPerClientDirectForwardedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.PerClientTcpDirectForwarding

val PortConfiguration.isPerClientDirectForwardedPort: Boolean
  @JvmName("getIsPerClientDirectForwardedPort") get() = isPerClientDirectForwardedPort(this)

fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean =
  configuration is PortConfiguration.PerClientTcpReversedForwarding

@JvmName("isPerClientReversedForwardedPortOf")
fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean = isPerClientReversedForwardedPort(this)

val PortConfiguration.isPerClientReversedForwardedPort: Boolean
  @JvmName("getIsPerClientReversedForwardedPort") get() = isPerClientReversedForwardedPort(this)

/** What users see of a port. */
interface PortPresentation {
  var name: String?
  var description: String?
  var icon: Icon?
  var tooltip: String?
  val isReadOnly: Boolean
  val readOnlyStateReason: String?

  fun makeReadOnly(reason: String?)
}

interface ForwardedPort {
  /** The port number on this side. */
  val targetPortNumber: Int

  /** The port number on the other side. */
  val counterpartPortNumber: Int
  val labels: Set<String>
  val configuration: PortConfiguration
  var presentation: PortPresentation
}

/** A port the user may forward, offered from a run. */
interface Suggestion {
  val suggestedHostPort: Int
}

object PortForwardingDataKeys {
  @JvmField val PORT: DataKey<ForwardedPort> = DataKey.create("PortForwarding.Port")
  @JvmField val SUGGESTION: DataKey<Suggestion> = DataKey.create("PortForwarding.Suggestion")
}

sealed class PortForwardingResult {
  class Success(val port: ForwardedPort) : PortForwardingResult() {
    override fun toString(): String = "Success($port)"
  }

  abstract class Error(val message: String) : PortForwardingResult() {
    override fun toString(): String = "${javaClass.simpleName}($message)"
  }

  class PortAlreadyForwarded(val portNumber: Int) : Error("Port <$portNumber> is already forwarded")

  class CyclicForwardingError(val portNumber: Int) : Error("Forwarding port <$portNumber> would make a cycle")

  class PortOutOfValidRange(val portNumber: Int, val validPortsRange: IntRange) :
    Error("Port <$portNumber> is out of the valid range $validPortsRange")

  class DeclinedByUsers(val portNumber: Int) : Error("Forwarding port <$portNumber> was declined")
}

class PortAlreadyForwardedException(message: String, val port: ForwardedPort) : IllegalStateException(message)

/** Told of changes of one port. */
interface ForwardedPortListener {
  fun nameChanged(port: ForwardedPort, oldName: String?, newName: String?) {}
  fun descriptionChanged(port: ForwardedPort, oldDescription: String?, newDescription: String?) {}
  fun iconChanged(port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {}
  fun tooltipChanged(port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {}
  fun becameReadOnly(port: ForwardedPort, reason: String?) {}
  fun exposedUrlChanged(port: ForwardedPort, newUrl: String) {}
  fun stateChanged(port: ForwardedPort, newState: ServerSocketPortState) {}
}

/** Told of the ports forwarded for all clients. */
interface GlobalPortListener {
  fun portAdded(port: ForwardedPort) {}
  fun portRemoved(port: ForwardedPort) {}
  fun nameChanged(port: ForwardedPort, oldName: String?, newName: String?) {}
  fun descriptionChanged(port: ForwardedPort, oldDescription: String?, newDescription: String?) {}
  fun iconChanged(port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {}
  fun tooltipChanged(port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {}
  fun becameReadOnly(port: ForwardedPort, reason: String?) {}
  fun exposedUrlChanged(port: ForwardedPort, newUrl: String) {}

  companion object {
    @JvmField val TOPIC: Topic<GlobalPortListener> = Topic(GlobalPortListener::class.java)
  }
}

/** Told of the ports forwarded for one client. */
interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort) {}
  fun portRemoved(session: ClientAppSession, port: ForwardedPort) {}
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {}
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {}
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {}
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {}
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {}
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {}
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {}

  companion object {
    @JvmField val TOPIC: Topic<PerClientPortListener> = Topic(PerClientPortListener::class.java)
  }
}

/** Ports forwarded from the host to every client. */
interface GlobalPortForwardingManager : PortForwardingManager {
  fun forwardPort(hostPortNumber: Int, portType: PortType, labels: Set<String> = emptySet(),
                  init: (PortPresentation) -> Unit = {}): ForwardedPort

  suspend fun tryForwardPort(portNumber: Int, portType: PortType, labels: Set<String> = emptySet(),
                             init: (PortPresentation) -> Unit = {}): PortForwardingResult

  companion object {
    @JvmStatic
    fun getInstance(): GlobalPortForwardingManager = ApplicationManager.getApplication().service()
  }
}

enum class ClientPortPickingStrategy { REASSIGN_WHEN_BUSY, FAIL_IF_BUSY }

/** Where the client should open its side of a forwarded port. */
data class ClientPortAttributes(val preferredPortNumber: Int, val strategy: ClientPortPickingStrategy)

interface ClientPortAttributesProvider {
  fun getAttributes(session: ClientAppSession, port: ForwardedPort): ClientPortAttributes?
}

/** Ports forwarded between the host and one client, in either direction. */
interface PerClientPortForwardingManager : PortForwardingManager {
  fun forwardPort(
    hostPortNumber: Int,
    portType: PortType,
    labels: Set<String> = emptySet(),
    clientPortAttributes: ClientPortAttributes = ClientPortAttributes(hostPortNumber, ClientPortPickingStrategy.REASSIGN_WHEN_BUSY),
    init: (PortPresentation) -> Unit = {},
  ): ForwardedPort

  suspend fun tryForwardPort(
    portNumber: Int,
    portType: PortType,
    directionType: PortDirectionType,
    labels: Set<String>,
    serverSocketPortAttributes: ServerSocketPortAttributes,
    init: (PortPresentation) -> Unit = {},
  ): PortForwardingResult

  fun exposePort(hostPortNumber: Int, exposedUrl: String, labels: Set<String>, init: (PortPresentation) -> Unit): ForwardedPort

  fun getPorts(directionType: PortDirectionType): List<ForwardedPort>

  companion object {
    @JvmStatic
    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager = session.service()
  }
}

/** A port of a container, and the host ports it is published on. */
data class PortBinding(val port: Int, val bindings: List<HostPortBinding>) {
  data class HostPortBinding(val hostIp: String?, val port: Int)
}

/** Finds the ports a containerised process publishes. */
interface ContainerPortForwardingCollector {
  fun collectForwardedPortsForRemoteProcess(process: Process): List<PortBinding>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ContainerPortForwardingCollector> =
      ExtensionPointName("com.intellij.portForwarding.containerCollector", ContainerPortForwardingCollector::class.java)
  }
}
