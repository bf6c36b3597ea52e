/*
 * Tests the run-process port suggestions of PortForwardingSessionUtils in two ways. With a child
 * process's pid, a real listening socket is suggested, linked to the port the client reports for
 * it, and dropped when the process dies. With a handler that has no pid, ports are taken from
 * local URLs in the printed output. Each suggestion session lives on a LifetimeDefinition that is
 * terminated in finally.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.execution.process.NopProcessHandler
import com.intellij.execution.process.ProcessOutputType
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.codeWithMe.model.SocketState
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.portForwarding.Forwarding.controller
import com.jetbrains.rdserver.portForwarding.Forwarding.onEdt
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PortSuggestionsTest {
  @Test
  fun `a port a run process listens on is suggested, shows where the client forwards it, and goes when the process ends`() {
    val (connection, session) = controller()
    val source = Files.createTempFile("Listen", ".java")
    // The child program binds port 0 on loopback so the OS picks a free port, prints that port,
    // and keeps the socket open for 60 seconds.
    Files.writeString(source, "class Listen { public static void main(String[] a) throws Exception { var s = new java.net.ServerSocket(0, 1, " +
                              "java.net.InetAddress.getLoopbackAddress()); System.out.println(s.getLocalPort()); Thread.sleep(60000); } }")
    // Runs the current JVM's own launcher on the single source file, which Java can run without a
    // separate compile step.
    val process = ProcessBuilder(ProcessHandle.current().info().command().get(), source.toString()).start()
    val lifetime = LifetimeDefinition()
    try {
      // Blocks until the child prints its first line, which is the port number.
      val port = process.inputStream.bufferedReader().readLine().trim().toInt()
      val suggestions = PortForwardingSessionUtils.setupPortForwardingSession(lifetime, session, process.pid(), "Run", true)!!.session
      val suggestion = waitFor("the suggestion") { onEdt { suggestions.availablePorts[port] } }
      // The suggestion proposes the same port number for the host.
      assertEquals(port, suggestion.suggestedHostPort)

      val manager = PerClientPortForwardingManager.getInstance(session)
      val clientPort = onEdt { manager.forwardPort(port, PortType.TCP) }
      val rdPort = waitFor("the client's port") { connection.act { p -> p.portForwardingModel.ports.firstOrNull { it.targetPortNumber == port } } }
      connection.act { rdPort.rdPortState.set(RdPortState(SocketState.LISTENING, RdSocketAddress("127.0.0.1", 40002), null)) }
      assertEquals(40002, onEdt { suggestion.forwardedPort.value?.clientPort?.valueOrNull })
      onEdt { manager.removePort(clientPort) }

      process.destroy()
      // The block gives null while the port is still suggested, so this waits until the process's
      // exit removes it.
      waitFor("the suggestion to go") { onEdt { suggestions.availablePorts[port] == null }.takeIf { it } }
    }
    finally {
      // This also runs when an assertion failed before the process was destroyed, and terminating
      // the lifetime ends the suggestion session.
      process.destroy()
      lifetime.terminate()
    }
  }

  @Test
  fun `without a pid, ports are read from local URLs the process prints`() {
    val (_, session) = controller()
    val lifetime = LifetimeDefinition()
    try {
      val handler = NopProcessHandler()
      val suggestions = PortForwardingSessionUtils.setupPortForwardingSession(lifetime, session, handler, "Run")!!
      // Of the four addresses, only the two local URLs with a scheme count. localhost:18125 has no
      // scheme and example.test is not local, so 18123 and 18124 are expected.
      handler.notifyTextAvailable("Serving http://localhost:18123/ and ws://127.0.0.1:18124, not localhost:18125 or http://example.test:18126\n",
                                  ProcessOutputType.STDOUT)
      // Waits for at least two suggestions and then checks the exact set, so any extra port fails
      // the test.
      waitFor("the suggestions") { onEdt { suggestions.availablePorts.keys.takeIf { it.size >= 2 } } }
      assertEquals(setOf(18123, 18124), onEdt { suggestions.availablePorts.keys.toSet() })
    }
    finally {
      lifetime.terminate()
    }
  }
}
