/*
 * Checks how tool windows are shared with clients through toolWindowModel.availableToolWindows. A
 * window registered under a client's ClientId is a BackendToolWindow visible only under that id,
 * and its visibility follows the client's state both ways until unregistering removes it from the
 * model and disposes it. A guest with read-only tool window access receives a copy of the content
 * that follows host changes while its own edits do not reach the host component. The two tests
 * tagged lux register host windows: one checks the controller can show one with no ERROR line on
 * stderr, the other that a guest gets a copy of the label text.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.RegisterToolWindowTaskData
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.codeWithMe.model.getUserPermissionModel
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.RdToolWindowAccessLevel
import com.jetbrains.rd.ide.model.toolWindowModel
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.portForwarding.Forwarding.stderrDuring
import com.jetbrains.rdserver.ui.UiClient
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import javax.swing.JCheckBox
import javax.swing.JLabel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test

class ToolWindowTest {
  @Test
  fun `a per-client tool window is the client's own, with its tab and state shared with the client both ways`() {
    val connection = TestHost.liveController()
    val clientId = TestHost.controller.clientId
    val manager = ToolWindowManager.getInstance(TestHost.project)
    val id = "Problems View"
    val window = onEdt {
      // Registering inside withExplicitClientId makes the window belong to the controller's client
      // rather than to the host.
      ClientId.withExplicitClientId(clientId) {
        manager.registerToolWindow(RegisterToolWindowTask(RegisterToolWindowTaskData(id, component = JLabel("No problems"))))
      }
    }
    assertTrue(window is BackendToolWindow, "$window")
    assertSame(window, onEdt { ClientId.withExplicitClientId(clientId) { manager.getToolWindow(id) } })
    // Outside that client id the manager does not find the window.
    assertNull(onEdt { manager.getToolWindow(id) })

    val model = waitFor("the window on the client") {
      connection.act { TestHost.solution(it).toolWindowModel.availableToolWindows[id] }
    }
    assertEquals(1, connection.act { model.toolWindow.content.tabs.size })
    // The window stays hidden on the host until the client changes its state.
    assertFalse(onEdt { window.isVisible })

    // Setting the state from the client side is what shows the window on the host and makes it the
    // client's active tool window.
    connection.act { model.toolWindow.state.set(BeToolWindowState.ActiveAndFocused) }
    assertTrue(onEdt { window.isVisible })
    assertEquals(id, onEdt { ClientId.withExplicitClientId(clientId) { manager.activeToolWindowId } })

    onEdt { window.hide() }
    // Hiding on the host is reported back to the client's state property as Hidden.
    assertEquals(BeToolWindowState.Hidden, connection.act { model.toolWindow.state.valueOrNull })

    onEdt { ClientId.withExplicitClientId(clientId) { manager.unregisterToolWindow(id) } }
    assertNull(connection.act { TestHost.solution(it).toolWindowModel.availableToolWindows[id] })
    // Unregistering both removes the entry from the client model and disposes the host window.
    assertTrue(onEdt { window.isDisposed })
  }

  @Test
  fun `a client with read-only tool window access gets a copy of the content that follows the host but does not act on it`() {
    val guest = TestHost.newClient("tool-window-reader")
    val connection = TestHost.connectGuest(guest)
    // Read-only access is written into the guest's permission model on the event thread, and the
    // test waits until the guest's project session reports it before registering the window.
    TestHost.onEdt { PermissionModel.create(toolWindowAccess = ToolWindowAccessLevel.Readonly).writeTo(connection.protocol.getUserPermissionModel()) }
    val session = TestHost.projectSession(guest)
    waitFor("read-only access") { ClientPermissionManager.getInstance(session).toolWindowAccess.takeIf { it == ToolWindowAccessLevel.Readonly } }
    val manager = ToolWindowManager.getInstance(TestHost.project)
    val id = "Structure"
    val box = JCheckBox("Watched")
    onEdt { ClientId.withExplicitClientId(guest.clientId) { manager.registerToolWindow(RegisterToolWindowTask(RegisterToolWindowTaskData(id, component = box))) } }
    try {
      val model = waitFor("the window on the client") { connection.act { TestHost.solution(it).toolWindowModel.availableToolWindows[id] } }
      assertEquals(RdToolWindowAccessLevel.Readonly, connection.act { model.accessLevel.valueOrNull })
      // The window is activated from the client before its content is looked up.
      connection.act { model.toolWindow.state.set(BeToolWindowState.ActiveAndFocused) }
      val copy = waitFor("the checkbox on the client") {
        // The checkbox copy is found at the first tab's grid, in its first item.
        connection.act { (model.toolWindow.content.tabs.firstOrNull()?.content as? BeGrid)?.items?.valueOrNull?.firstOrNull()?.content as? BeCheckbox }
      }

      onEdt { box.isSelected = true }
      // Checking the box on the host must turn the client's copy on.
      waitFor("the host's check on the client") { connection.act { copy.property.value }?.takeIf { it } }
      connection.act { copy.property.set(false) }
      // The client's write of false does not reach the host component under read-only access.
      assertTrue(onEdt { box.isSelected })
    }
    finally {
      // Unregistered under the guest's client id because the window was registered under it.
      onEdt { ClientId.withExplicitClientId(guest.clientId) { manager.unregisterToolWindow(id) } }
    }
  }

  @Tag("lux")
  @Test
  fun `a host tool window the controller shows is projected to it with no error logged`() {
    // The controller's connection has the project loaded before the window is registered.
    val connection = Controller.connection.also(TestHost::loadProject)
    val manager = ToolWindowManager.getInstance(TestHost.project)
    val id = "Database"
    onEdt { manager.registerToolWindow(RegisterToolWindowTask(RegisterToolWindowTaskData(id, component = JLabel("No data sources")))) }
    try {
      val model = waitFor("the window on the controller") { connection.act { TestHost.solution(it).toolWindowModel.availableToolWindows[id] } }
      // stderr is captured only while the client activates the window, and its lines starting with
      // ERROR must be none.
      val log = stderrDuring { connection.act { model.toolWindow.state.set(BeToolWindowState.ActiveAndFocused) } }
      assertTrue(onEdt { manager.getToolWindow(id)!!.isVisible })
      assertEquals(emptyList<String>(), log.lines().filter { it.startsWith("ERROR") })
    }
    finally {
      onEdt { manager.unregisterToolWindow(id) }
    }
  }

  @Tag("lux")
  @Test
  fun `a host tool window in mirror mode reaches a guest, with a copy of its content`() {
    val connection = UiClient.connection.also(TestHost::loadProject)
    val manager = ToolWindowManager.getInstance(TestHost.project)
    val id = "Messages"
    onEdt { manager.registerToolWindow(RegisterToolWindowTask(RegisterToolWindowTaskData(id, component = JLabel("Build finished")))) }
    try {
      val model = waitFor("the window on the guest") { connection.act { TestHost.solution(it).toolWindowModel.availableToolWindows[id] } }
      connection.act { model.toolWindow.state.set(BeToolWindowState.ActiveAndFocused) }
      // The label is searched anywhere below the first tab's content, and the wait ends when its
      // text matches the host label.
      waitFor("the label on the guest") {
        connection.act { model.toolWindow.content.tabs.firstOrNull()?.content?.descendantsOfType(BeLabel::class.java)?.firstOrNull()?.getText() }
          ?.takeIf { it == "Build finished" }
      }
    }
    finally {
      onEdt { manager.unregisterToolWindow(id) }
    }
  }
}
