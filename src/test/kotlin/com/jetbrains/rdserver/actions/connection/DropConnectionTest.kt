/*
 * Runs the RdServer.DropConnection action and checks that it cuts the connection of every remote
 * client while each keeps its app session. It then reconnects the clients and checks they get the
 * same session objects back and become connected again.
 */
package com.jetbrains.rdserver.actions.connection

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.core.isConnected
import com.jetbrains.rdserver.requests.AreaClient
import com.jetbrains.rdserver.ui.UiClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DropConnectionTest {
  @Test
  fun `the internal drop action cuts the wire of every remote client, and each keeps its session to connect again to`() {
    TestHost.liveController()
    val guest = TestHost.newClient("dropped")
    TestHost.connectGuest(guest)
    // Keeps only clients that have an app session at this point; the `!!` below would fail for any
    // other.
    val clients = listOf(TestHost.controller, AreaClient.client, UiClient.client, guest).filter { ClientSessionsManager.getAppSession(it.clientId) != null }
    val sessions = clients.map { ClientSessionsManager.getAppSession(it.clientId)!! }
    val action = ActionManager.getInstance().getAction("RdServer.DropConnection")

    // The action runs on the EDT with an empty data context, so it has no project or editor to go
    // by.
    onEdt { action.actionPerformed(AnActionEvent.createFromAnAction(action, null, "MainMenu", DataContext.EMPTY_CONTEXT)) }
    try {
      // `waitFor` polls until its block gives a non-null value; `takeIf` turns false into null, so
      // the wait goes on until no session is connected.
      waitFor("every wire cut") { sessions.none { it.isConnected().value }.takeIf { it } }
    }
    finally {
      // The clients other tests share come back on their wires, as after a lost network.
      for (client in clients) if (client === TestHost.controller) TestHost.connect(client) else TestHost.connectGuest(client)
    }
    // The same session objects come back after reconnecting, which shows the drop did not end
    // them.
    assertEquals(sessions, clients.map { ClientSessionsManager.getAppSession(it.clientId) })
    // Reconnection happens asynchronously, so the test waits until every session reports connected
    // again.
    waitFor("every wire back") { sessions.all { it.isConnected().value }.takeIf { it } }
  }
}
