/*
 * Runs a full round of port forwarding between the host and the controller's client. First a
 * global host port reaches the client, which listens for it. Then a reverse port, after the
 * client's confirmation, makes the host listen. Last, an exposed URL and its change reach the
 * client's model. Bytes go through both sockets to small loopback services made by service and
 * read by exchange. A GlobalPortListener records this test's events, which must come in a set
 * order once all ports are removed.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.codeWithMe.model.RdPortDirectionType
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortPickingStrategy
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.portForwarding.Forwarding.controller
import com.jetbrains.rdserver.portForwarding.Forwarding.freePort
import com.jetbrains.rdserver.portForwarding.Forwarding.onEdt
import com.jetbrains.rdserver.portForwarding.internal.GlobalPortForwardingManagerImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.UrlExposureConfigurationImpl
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PortForwardingTest {
  /**
   * A getter, so each use fetches the manager's instance.
   */
  private val global get() = GlobalPortForwardingManager.getInstance()

  @Test
  fun `a host port, a client port and an exposed URL reach the client's model, the client's socket state comes back, and bytes pass both ways`() {
    val (connection, session) = controller()
    val manager = PerClientPortForwardingManager.getInstance(session)
    // A loopback server standing for the host's service that the client should reach.
    val hostPort = service("host")
    // events of this test's port only: other tests' ports may still be going
    val events = CopyOnWriteArrayList<String>()
    // Keeps only events for the host service's port number.
    fun record(port: ForwardedPort, event: String) { if (port.targetPortNumber == hostPort) events += event }
    val disposable = Disposer.newDisposable()
    // The subscription is tied to a disposable that is disposed in finally.
    ApplicationManager.getApplication().messageBus.connect(disposable).subscribe(GlobalPortListener.TOPIC, object : GlobalPortListener {
      override fun portAdded(port: ForwardedPort) = record(port, "added ${port.targetPortNumber}")
      override fun portRemoved(port: ForwardedPort) = record(port, "removed ${port.targetPortNumber}")
      override fun exposedUrlChanged(port: ForwardedPort, newUrl: String) = record(port, "url $newUrl")
    })
    try {
      // host -> client: the client sees the port, listens for it, reports where, and carries bytes to the host's service
      val globalPort = (runBlocking { global.tryForwardPort(hostPort, PortType.TCP, setOf("web")) } as PortForwardingResult.Success).port
      val rdPort = waitFor("the client's copy of the port") {
        connection.act { p -> p.portForwardingModel.ports.firstOrNull { it.targetPortNumber == hostPort } }
      }
      assertEquals(RdPortDirectionType.DIRECT, rdPort.directionType)
      assertEquals(listOf("web"), rdPort.labels.toList())
      val clientPort = onEdt { manager.getPorts(hostPort).single() }
      val listening = waitFor("the client's socket") {
        // The client's socket state is Assigned once it is listening; its port is where the test
        // connects.
        onEdt { (clientPort.configuration as PortConfiguration.PerClientTcpForwarding).serverSocketPortState as? ServerSocketPortState.Assigned }
      }
      // The reply is the service name prefixed to the line sent, so "host: ping" proves the bytes
      // went through the forward.
      assertEquals("host: ping", exchange(listening.port))

      // client -> host, asked of the client's user: the host listens for it on loopback and carries bytes to the client's service
      val declined = freePort()
      // The client's user is simulated: every reverse forward is confirmed except the one for the
      // declined port.
      connection.act { p -> p.portForwardingModel.askReverseForwardingConfirmation.set { port: Int -> port != declined } }
      // The listening port to ask for, taking another if busy; both reverse attempts share these
      // attributes.
      val attributes = ServerSocketPortAttributes(freePort(), ServerSocketPortPickingStrategy.REASSIGN_WHEN_BUSY)
      val refused = runBlocking { manager.tryForwardPort(declined, PortType.TCP, PortDirectionType.REVERSED, emptySet(), attributes) }
      // The result is the failure message, so a wrong result shows which one it was.
      assertTrue(refused is PortForwardingResult.DeclinedByUsers, "$refused")
      // A loopback server standing for the client's service that the host should reach.
      val clientSidePort = service("client")
      val reverse = (runBlocking { manager.tryForwardPort(clientSidePort, PortType.TCP, PortDirectionType.REVERSED, emptySet(), attributes) }
        as PortForwardingResult.Success).port
      // For a reverse port the Assigned state gives the host's listening port.
      val state = waitFor("the host's socket") {
        onEdt { (reverse.configuration as PortConfiguration.PerClientTcpForwarding).serverSocketPortState as? ServerSocketPortState.Assigned }
      }
      assertEquals("client: ping", exchange(state.port))
      // The client manager lists exactly one reversed port, the one for the client's service.
      assertEquals(listOf(clientSidePort), onEdt { manager.getPorts(PortDirectionType.REVERSED).map { it.targetPortNumber } })

      // an exposed URL, and its change, reach the client
      val exposed = onEdt { GlobalPortForwardingManagerImpl.getInstance().exposePort(hostPort, "https://one.test", emptySet()) {} }
      val rdExposed = waitFor("the client's exposed port") { connection.act { p -> p.portForwardingModel.exposedPorts.firstOrNull() } }
      assertEquals("https://one.test", connection.act { rdExposed.exposedUrl.value })
      // Changing the configuration's URL is what sends the new URL to the client.
      onEdt { (exposed.configuration as UrlExposureConfigurationImpl).exposedUrl = "https://two.test" }
      // Read with no waiting after the change.
      assertEquals("https://two.test", connection.act { rdExposed.exposedUrl.value })

      // Removes the global and exposed ports through the global manager and the reverse port
      // through the client's manager.
      onEdt { listOf(globalPort, exposed).forEach { global.removePort(it) }; manager.removePort(reverse) }
      waitFor("the client's ports to go") { connection.act { p -> p.portForwardingModel.ports.isEmpty() && p.portForwardingModel.exposedPorts.isEmpty() } }
      // The port and its exposure share one port number, so each shows up twice: added twice, one
      // URL change, removed twice.
      assertEquals(listOf("added $hostPort", "added $hostPort", "url https://two.test", "removed $hostPort", "removed $hostPort"), events)
    }
    finally {
      // Ends the listener even when an assertion failed.
      Disposer.dispose(disposable)
    }
  }

  /** A loopback service that answers one connection's line with [name] before it; gives its port. */
  private fun service(name: String): Int {
    // A backlog of one; accept gives up after 60 seconds, ending the thread.
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 60_000 }
    thread(isDaemon = true) {
      // Serves one connection: reads a line, writes it back with the name in front, then closes
      // the connection and the server.
      server.use { it.accept().use { c -> c.getOutputStream().write("$name: ${c.getInputStream().bufferedReader().readLine()}\n".toByteArray()) } }
    }
    return server.localPort
  }

  /** Sends a line to a loopback port and reads the answer. */
  private fun exchange(port: Int): String? = Socket(InetAddress.getLoopbackAddress(), port).use {
    // A missing reply fails after 60 seconds instead of hanging the test.
    it.soTimeout = 60_000
    it.getOutputStream().write("ping\n".toByteArray())
    // Returns null if the other side closes without sending a line.
    it.getInputStream().bufferedReader().readLine()
  }
}
