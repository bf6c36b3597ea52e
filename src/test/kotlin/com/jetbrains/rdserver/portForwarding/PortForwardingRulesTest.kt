/*
 * Checks rules of port forwarding on the host. A client's manager refuses a duplicate or
 * out-of-range port. Turning off the registry flag withdraws the client's ports and makes
 * forwarding throw. A global port's rename reaches a client's copy only until the client renames
 * it. lsof-based lookup finds the process listening on a port. Managers are used on the event
 * dispatch thread through onEdt, except the suspending forward calls run in runBlocking.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.util.registry.Registry
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortPickingStrategy
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.portForwarding.Forwarding.controller
import com.jetbrains.rdserver.portForwarding.Forwarding.freePort
import com.jetbrains.rdserver.portForwarding.Forwarding.onEdt
import com.jetbrains.rdserver.portForwarding.utils.LsofInfoUtil
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PortForwardingRulesTest {
  /**
   * Blocks on a direct TCP forward with no labels, asking to listen on the same port number and to
   * take another if it is busy.
   */
  private fun PerClientPortForwardingManager.forward(port: Int) = runBlocking {
    tryForwardPort(port, PortType.TCP, PortDirectionType.DIRECT, emptySet(), ServerSocketPortAttributes(port, ServerSocketPortPickingStrategy.REASSIGN_WHEN_BUSY))
  }

  @Test
  fun `a port already forwarded or out of range is refused, and while forwarding is off the client has no ports and none are forwarded`() {
    val (connection, session) = controller()
    val manager = PerClientPortForwardingManager.getInstance(session)
    val port = freePort()
    // The cast fails the test unless the first forward succeeds; the port is kept to remove at the
    // end.
    val forwarded = (manager.forward(port) as PortForwardingResult.Success).port
    assertTrue(manager.forward(port) is PortForwardingResult.PortAlreadyForwarded)
    // 70000 is above 65535, the largest TCP port.
    assertTrue(manager.forward(70000) is PortForwardingResult.PortOutOfValidRange)
    val enabled = Registry.get("codeWithMe.portForwarding.enabled")
    try {
      // The registry value is changed on the event dispatch thread.
      onEdt { enabled.setValue(false) }
      // takeIf turns a non-empty list into null, so waitFor keeps polling until the client's ports
      // are withdrawn.
      waitFor("the client's ports to be withdrawn") { connection.act { p -> p.portForwardingModel.ports.isEmpty().takeIf { it } } }
      // With forwarding off, a new forward throws instead of returning a result.
      assertThrows<IllegalArgumentException> { manager.forward(freePort()) }
    }
    finally {
      // Restores the flag's default even when an assertion above failed.
      onEdt { enabled.resetToDefault() }
    }
    // singleOrNull gives null until the client's model holds exactly one entry for the port, so
    // this waits for it to come back.
    waitFor("the client's ports to be back") { connection.act { p -> p.portForwardingModel.ports.singleOrNull { it.targetPortNumber == port } } }
    // Removes the port forwarded at the start.
    onEdt { manager.removePort(forwarded) }
  }

  @Test
  fun `a global port's new name reaches a client's copy unless the client renamed it`() {
    val (_, session) = controller()
    val port = freePort()
    // The lambda sets the port's first name, "a", as it is forwarded.
    val global = (runBlocking { GlobalPortForwardingManager.getInstance().tryForwardPort(port, PortType.TCP) { it.name = "a" } } as PortForwardingResult.Success).port
    // The global port gets a copy in the client's per-client manager, which waitFor polls for.
    val copy = waitFor("the client's copy") { onEdt { PerClientPortForwardingManager.getInstance(session).getPorts(port).singleOrNull() } }
    onEdt { global.presentation.name = "b" }
    // Read straight after the rename, with no waiting.
    assertEquals("b", copy.presentation.name)
    onEdt {
      // Renaming the copy on the client's side before the global rename is what keeps "c" from
      // reaching it.
      copy.presentation.name = "mine"
      global.presentation.name = "c"
    }
    assertEquals("mine", copy.presentation.name)
    // Removing the global port ends the test's forwarding.
    onEdt { GlobalPortForwardingManager.getInstance().removePort(global) }
  }

  @Test
  fun `lsof finds the process that listens on a port`() {
    // Port 0 lets the system pick a free loopback port; only this JVM listens on it, so the lookup
    // returns its pid alone.
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { socket ->
      assertEquals(listOf(ProcessHandle.current().pid().toInt()), runBlocking { LsofInfoUtil.getPidsUsingPort(socket.localPort) })
    }
  }
}
