package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.project.ex.ProjectManagerEx
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.portForwarding.Forwarding.controller
import com.jetbrains.rdserver.portForwarding.Forwarding.freePort
import com.jetbrains.rdserver.portForwarding.Forwarding.onEdt
import com.jetbrains.rdserver.portForwarding.persist.ForwardedPortInfo
import com.jetbrains.rdserver.portForwarding.persist.PerProjectDirectPortForwardingPersistentComponent
import com.jetbrains.rdserver.portForwarding.persist.PerProjectPortForwardingPersistentService
import java.nio.file.Files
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
    val (saved, restored) = freePort() to freePort()
    val clientPort = onEdt { manager.forwardPort(saved, PortType.TCP, init = { it.name = "web" }) }
    PerProjectPortForwardingPersistentService.getInstance(project).persistPort(clientPort)
    waitFor("the saved port forwarded for all clients") { onEdt { GlobalPortForwardingManager.getInstance().getPorts(saved).firstOrNull() } }
    // a port the project had saved before, not forwarded in this run yet
    PerProjectDirectPortForwardingPersistentComponent.getInstance(project).state.directPorts[restored] = ForwardedPortInfo(restored, portName = "db")
    onEdt { projects.forceCloseProject(project) }

    val reopened = projects.openProject(dir)
    try {
      val state = PerProjectDirectPortForwardingPersistentComponent.getInstance(reopened).state.directPorts
      assertEquals(mapOf(saved to "web", restored to "db"), state.mapValues { it.value.portName })
      waitFor("the restored port at the client") {
        connection.act { p -> p.portForwardingModel.ports.any { it.targetPortNumber == restored }.takeIf { it } }
      }
    }
    finally {
      onEdt {
        projects.forceCloseProject(reopened)
        manager.removePort(clientPort)
        listOf(saved, restored).flatMap { GlobalPortForwardingManager.getInstance().getPorts(it) }.forEach { GlobalPortForwardingManager.getInstance().removePort(it) }
      }
    }
  }
}
