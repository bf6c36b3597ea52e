/*
 * Checks that per-project port forwarding survives a project reopen. Three ports are stored with
 * the project: a reverse port the client allows to be kept, a direct port forwarded now, and a
 * direct entry written straight into the saved state. The project is then force-closed and the
 * reverse port dropped. Reopening the same directory must restore both direct entries with their
 * names and forward the saved and reverse ports again. The controller's connection and session
 * come from Forwarding.controller(), and all teardown runs on the EDT through onEdt.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.project.ex.ProjectManagerEx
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
import com.jetbrains.rdserver.portForwarding.persist.ForwardedPortInfo
import com.jetbrains.rdserver.portForwarding.persist.PerProjectDirectPortForwardingPersistentComponent
import com.jetbrains.rdserver.portForwarding.persist.PerProjectPortForwardingPersistentService
import com.jetbrains.rdserver.portForwarding.persist.PerProjectReversePortForwardingPersistentComponent
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PortPersistenceTest {
  @Test
  fun `forwarded ports are saved with their project and forwarded again when it opens`() {
    val (connection, session) = controller()
    val manager = PerClientPortForwardingManager.getInstance(session)
    val dir = Files.createTempDirectory("rdserver-forwarding-project")
    val projects = ProjectManagerEx.getInstanceEx()
    val project = projects.openProject(dir)
    // Three distinct free ports: saved is forwarded and persisted in this run, restored exists
    // only in the saved state, and reversed is the client's port forwarded toward the host.
    val (saved, restored, reversed) = Triple(freePort(), freePort(), freePort())
    // a port of the client's, kept as its client allows
    connection.act { p ->
      p.portForwardingModel.allowPersistReversePorts.set(true)
      // The handler answers true for any port number, so the reverse forwarding goes ahead without
      // waiting on the client.
      p.portForwardingModel.askReverseForwardingConfirmation.set { _: Int -> true }
    }
    val attributes = ServerSocketPortAttributes(freePort(), ServerSocketPortPickingStrategy.REASSIGN_WHEN_BUSY)
    // The cast throws if forwarding does not succeed, which ends the test here; what is kept is
    // the port the manager created.
    val reverse = (runBlocking { manager.tryForwardPort(reversed, PortType.TCP, PortDirectionType.REVERSED, emptySet(), attributes) }
      as PortForwardingResult.Success).port
    PerProjectPortForwardingPersistentService.getInstance(project).persistPort(reverse)
    val clientPort = onEdt { manager.forwardPort(saved, PortType.TCP, init = { it.name = "web" }) }
    PerProjectPortForwardingPersistentService.getInstance(project).persistPort(clientPort)
    // The block yields null until GlobalPortForwardingManager lists a port for saved, so this
    // waits for that port to be forwarded for all clients.
    waitFor("the saved port forwarded for all clients") { onEdt { GlobalPortForwardingManager.getInstance().getPorts(saved).firstOrNull() } }
    // a port the project had saved before, not forwarded in this run yet
    PerProjectDirectPortForwardingPersistentComponent.getInstance(project).state.directPorts[restored] = ForwardedPortInfo(restored, portName = "db")
    onEdt {
      // The project closes first and the reverse port is removed after. Its later reappearance can
      // then only come from the state loaded on reopen.
      projects.forceCloseProject(project)
      manager.removePort(reverse)
    }

    val reopened = projects.openProject(dir)
    try {
      val state = PerProjectDirectPortForwardingPersistentComponent.getInstance(reopened).state.directPorts
      // Only the names are compared, here saved to "web" and restored to "db". Map equality also
      // requires that no other key, such as the reverse port, is in the direct map.
      assertEquals(mapOf(saved to "web", restored to "db"), state.mapValues { it.value.portName })
      waitFor("the restored port at the client") {
        connection.act { p -> p.portForwardingModel.ports.any { it.targetPortNumber == restored }.takeIf { it } }
      }
      // The reverse state is keyed by the client's port number, so its key set must be exactly the
      // one port reversed.
      assertEquals(setOf(reversed), PerProjectReversePortForwardingPersistentComponent.getInstance(reopened).state.reversePorts.keys)
      waitFor("the client's port forwarded again") { onEdt { manager.getPorts(PortDirectionType.REVERSED).singleOrNull { it.targetPortNumber == reversed } } }
    }
    finally {
      // Closes the reopened project and removes every port this test created, both on the
      // per-client manager and on the global manager, so none of them outlives the test.
      onEdt {
        projects.forceCloseProject(reopened)
        manager.removePort(clientPort)
        manager.getPorts(PortDirectionType.REVERSED).forEach { manager.removePort(it) }
        listOf(saved, restored).flatMap { GlobalPortForwardingManager.getInstance().getPorts(it) }.forEach { GlobalPortForwardingManager.getInstance().removePort(it) }
      }
    }
  }
}
