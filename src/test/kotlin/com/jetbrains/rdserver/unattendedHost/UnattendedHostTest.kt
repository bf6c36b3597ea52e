/*
 * Checks host behaviour tied to the controller and to switching between split and monolith modes.
 * It covers the warning sent before a closing project is saved, the mode switches with their
 * dialogs, the status bar switch, and the editorsOpened signal sent to a guest.
 * withDeclinedDialogs declines every dialog, records its message, and afterwards clears the
 * split-mode and restart system properties, so each mode test can set them freely.
 * assertExplainsThenAsks runs a switch twice, without and then with restart support, expecting one
 * new message each time and no restart arguments left behind.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.WindowManager
import com.intellij.util.Restarter
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import com.jetbrains.rd.ide.model.startupSequenceModel
import com.jetbrains.rdserver.unattendedHost.customization.splitMode.EnterMonolithModeManager
import com.jetbrains.rdserver.unattendedHost.customization.splitMode.EnterMonolithModeWidgetFactory
import com.jetbrains.rdserver.unattendedHost.customization.splitMode.EnterSplitModeManager
import com.jetbrains.rdserver.unattendedHost.customization.splitMode.isRunSplitAvailable
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JPanel
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UnattendedHostTest {
  @Test
  fun `the controller is warned before a closing project is saved, where reopening editors on the frontend is on`() {
    val connection = Controller.connection
    // Read only for its evaluation; the value is unused.
    Controller.projectSession
    val warnings = AtomicInteger()
    val lifetime = LifetimeDefinition()
    // Counts each closingProjectBeforeSave signal the controller receives, until the lifetime
    // ends.
    connection.act { TestHost.solution(it).closingProjectBeforeSave.advise(lifetime) { warnings.incrementAndGet() } }
    // The test publishes projectClosingBeforeSave directly instead of closing the project.
    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(ProjectManager.TOPIC)
    val setting = Registry.get("editor.rd.reopen.editors.on.frontend")
    try {
      setting.setValue(false)
      publisher.projectClosingBeforeSave(TestHost.project)
      // Drains the EDT so that any queued warning has had its chance to arrive; zero here means
      // none was sent while the setting was off.
      TestHost.onEdt { }
      assertEquals(0, warnings.get())

      setting.setValue(true)
      publisher.projectClosingBeforeSave(TestHost.project)
      waitFor("the warning") { warnings.get().takeIf { it > 0 } }
      // After the first warning arrives, one more drain checks that no second one follows, so a
      // single event gives exactly one warning.
      TestHost.onEdt { }
      assertEquals(1, warnings.get())
    }
    finally {
      setting.setValue(true)
      lifetime.terminate()
    }
  }

  /**
   * Runs [action] with every dialog declined and what it said kept in the list handed to it; the split-mode and
   * restart properties the action sets are cleared afterwards.
   */
  private fun withDeclinedDialogs(action: (asked: List<String>) -> Unit) {
    val asked = CopyOnWriteArrayList<String>()
    // Every dialog answers 1, the decline here, and its message is appended. The previous test
    // dialog is kept so it can be restored.
    val old = TestDialogManager.setTestDialog { message -> asked += message; 1 }
    try {
      action(asked)
    }
    finally {
      System.clearProperty("idea.split.mode")
      System.clearProperty("idea.restart.supported")
      TestDialogManager.setTestDialog(old)
    }
  }

  /** A host that cannot restart has [switch] tell the user so; one that can has it ask, and the declined restart sets nothing. */
  private fun assertExplainsThenAsks(asked: List<String>, switch: () -> Unit) {
    switch()
    assertEquals(1, asked.size, "the user is told the host cannot restart")
    // With restart support on, the same switch must ask for confirmation instead.
    System.setProperty("idea.restart.supported", "true")
    switch()
    assertEquals(2, asked.size, "the user is asked to confirm")
    assertNull(Restarter.getMainAppArgs(), "a declined restart sets nothing")
  }

  @Test
  fun `the split mode switch asks first, explains a host that cannot restart, and does nothing in split mode`() = withDeclinedDialogs { asked ->
    // A connected client makes the switch unavailable.
    Controller.connection
    assertFalse(isRunSplitAvailable())

    // Already in split mode, the switch must show no dialog at all.
    System.setProperty("idea.split.mode", "true")
    EnterSplitModeManager.runAppInSplitMode(TestHost.project)
    assertTrue(asked.isEmpty())
    // Cleared so the switch sees monolith mode and reaches its dialogs.
    System.clearProperty("idea.split.mode")

    assertExplainsThenAsks(asked) { EnterSplitModeManager.runAppInSplitMode(TestHost.project) }
  }

  @Test
  fun `the monolith mode switch acts only in split mode, explains a host that cannot restart, and asks first`() = withDeclinedDialogs { asked ->
    Controller.appSession
    // Without the split-mode property the host is in monolith mode, so this switch shows nothing.
    EnterMonolithModeManager.runInMonolithMode(TestHost.project)
    assertTrue(asked.isEmpty(), "a host in monolith mode stays as it is")

    System.setProperty("idea.split.mode", "true")
    assertExplainsThenAsks(asked) { EnterMonolithModeManager.runInMonolithMode(TestHost.project) }
  }

  @Test
  fun `the monolith switch on the status bar asks first when clicked, and is taken away as a guest joins the project`() = withDeclinedDialogs { asked ->
    val statusBar = WindowManager.getInstance().getStatusBar(TestHost.project)!!
    // A separate client, connected later, plays the guest that joins the project.
    val guest = TestHost.newClient("mode switch guest")
    try {
      // Split mode with restart support, so a click goes straight to the confirmation dialog.
      System.setProperty("idea.split.mode", "true")
      System.setProperty("idea.restart.supported", "true")
      Controller.appSession
      // The switch as the status bar shows it while the host runs split with no guest.
      TestHost.onEdt { statusBar.addWidget(EnterMonolithModeWidgetFactory().createWidget(TestHost.project)) }
      // Looked up by widget id; the !! fails the test when no widget is registered under that id.
      val widget = statusBar.getWidget("EnterMonolithModeWidget")!!
      (widget.presentation as StatusBarWidget.IconPresentation).clickConsumer!!.consume(MouseEvent(JPanel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false))
      assertEquals(1, asked.size, "the user is asked to confirm")
      assertNull(Restarter.getMainAppArgs(), "a declined restart sets nothing")

      // Once the guest has loaded the project, the widget must leave the status bar; waitFor polls
      // until getWidget returns null.
      val connection = TestHost.connectGuest(guest)
      try {
        TestHost.loadProject(connection)
        waitFor("the switch taken off the status bar") { true.takeIf { statusBar.getWidget("EnterMonolithModeWidget") == null } }
      }
      finally {
        connection.terminate()
      }
    }
    finally {
      // Removed in finally so the widget does not stay on the shared project's status bar.
      statusBar.removeWidget("EnterMonolithModeWidget")
    }
  }

  @Test
  fun `a guest has no editors to restore, so it is told at once that its editors are open`() {
    // A new client, connected as a guest and disconnected in finally.
    val guest = TestHost.newClient("editors guest")
    val connection = TestHost.connectGuest(guest)
    try {
      TestHost.loadProject(connection)
      // The guest must report editorsOpened as true once it has loaded the project, since it has
      // no editors to restore.
      waitFor("the guest told its editors are open") { connection.act { it.startupSequenceModel.editorsOpened.value }.takeIf { it } }
    }
    finally {
      connection.terminate()
    }
  }
}
