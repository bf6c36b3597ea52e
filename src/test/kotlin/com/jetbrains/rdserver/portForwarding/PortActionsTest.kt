package com.jetbrains.rdserver.portForwarding

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.jetbrains.codeWithMe.model.PortForwardingSuggestion
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingDataKeys
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.portForwarding.Forwarding.controller
import com.jetbrains.rdserver.portForwarding.Forwarding.freePort
import com.jetbrains.rdserver.portForwarding.Forwarding.onEdt
import com.jetbrains.rdserver.portForwarding.Forwarding.stderrDuring
import com.jetbrains.rdserver.portForwarding.persist.PerProjectDirectPortForwardingPersistentComponent
import com.jetbrains.rdserver.portForwarding.utils.SuggestionHolder
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PortActionsTest {
  /** Runs the action as the controller's client would, with a suggestion or a port in its context. */
  private fun perform(actionId: String, clientId: ClientId, suggestion: Int? = null, port: ForwardedPort? = null): AnActionEvent = onEdt {
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, TestHost.project)
      .add(PortForwardingDataKeys.SUGGESTION, suggestion?.let { SuggestionHolder(PortForwardingSuggestion(UUID.randomUUID(), it)) })
      .add(PortForwardingDataKeys.PORT, port).build()
    val action = ActionManager.getInstance().getAction(actionId)
    val event = AnActionEvent.createEvent(context, null, "PortForwarding", ActionUiKind.NONE, null)
    ClientId.withExplicitClientId(clientId) {
      action.actionPerformed(event)
      action.update(event)
    }
    event
  }

  @Test
  fun `a suggested port is forwarded and saved, opened in a browser, and stopped`() {
    val (_, session) = controller()
    val manager = PerClientPortForwardingManager.getInstance(session)
    val port = freePort()
    val forwarded = perform("PortForwarding.ForwardPort", session.clientId, suggestion = port)
    assertFalse(forwarded.presentation.isVisible, "a forwarded port is not offered again")
    val clientPort = onEdt { manager.getPorts(port).single() }
    assertTrue(clientPort.configuration is PortConfiguration.PerClientTcpDirectForwarding)
    assertTrue(port in PerProjectDirectPortForwardingPersistentComponent.getInstance(TestHost.project).state.directPorts)
    val globalPort = waitFor("the saved port forwarded for all clients") { onEdt { GlobalPortForwardingManager.getInstance().getPorts(port).firstOrNull() } }

    val log = stderrDuring { perform("PortForwarding.OpenInBrowser", session.clientId, port = clientPort) }
    assertTrue("Browse: http://127.0.0.1:$port" in log, log)

    perform("PortForwarding.StopForwarding", session.clientId, port = globalPort)
    assertFalse(port in PerProjectDirectPortForwardingPersistentComponent.getInstance(TestHost.project).state.directPorts)
    waitFor("the saved port to be stopped for all clients") { onEdt { GlobalPortForwardingManager.getInstance().getPorts(port).isEmpty() } }
    perform("PortForwarding.StopForwarding", session.clientId, port = clientPort)
    assertEquals(emptyList<ForwardedPort>(), onEdt { manager.getPorts(port) })
  }
}
