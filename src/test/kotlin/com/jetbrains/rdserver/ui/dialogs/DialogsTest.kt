package com.jetbrains.rdserver.ui.dialogs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TestDialogManager
import com.jetbrains.codeWithMe.model.newNotificationsModel
import com.jetbrains.ide.model.uiautomation.BeDialog
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.getUIAutomationInteractionModel
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import com.jetbrains.rdserver.ui.UiClient
import com.jetbrains.rdserver.ui.feelLuckUi.withRegistry
import com.jetbrains.thinclient.ThinClient
import java.awt.EventQueue
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.JLabel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

private class Ask(title: String) : DialogWrapper(TestHost.project) {
  init {
    setTitle(title)
    init()
  }

  override fun createCenterPanel(): JComponent = JLabel("Sure?")
}

class DialogsTest {
  /** Runs [action] on the host's event thread for [session]'s client, on a host that serves guests rather than a remote-development frontend. */
  private fun <T> forClient(session: ClientAppSession, action: () -> T): T {
    val key = "idea.remote.dev.host"
    System.setProperty(key, "false")
    try {
      return TestHost.onEdt { ClientId.withExplicitClientId(session.clientId) { action() } }
    }
    finally {
      System.setProperty(key, "true")
    }
  }

  private fun ThinClient.Connection.notices() = act { it.newNotificationsModel.notifications.values.map { n -> n.content } }

  @Test
  fun `the controller's dialog is shown on its client and kept in step with it, until the client closes it`() {
    val connection = Controller.connection
    val session = Controller.appSession
    val dialogs = connection.act { it.getUIAutomationInteractionModel().activeDialogs }
    val dialog = forClient(session) { Ask("Confirm") }
    val shown = AtomicBoolean(false)
    EventQueue.invokeLater {
      try {
        ClientId.withExplicitClientId(session.clientId) { dialog.show() }
      }
      finally {
        shown.set(true)
      }
    }
    val model: BeDialog = waitFor("the dialog on the client") { dialogs.firstOrNull { it.title == "Confirm" } }
    assertEquals(listOf("Sure?"), descendantsOfType(model.content.valueOrNull!!, BeLabel::class.java).map { it.getText() }.toList())
    connection.act { model.result.set(DialogResult.OK) }
    waitFor("the dialog closed on the host") { dialog.isDisposed.takeIf { it } }
    assertTrue(dialog.isOK)
    connection.act { dialogs.remove(model) }
    waitFor("the host's show to return") { shown.get().takeIf { it } }
  }

  @Test
  fun `a guest's dialog shown to it comes with its buttons, and the client's OK closes it on the host as OK`() {
    val dialogs = UiClient.connection.act { it.getUIAutomationInteractionModel().modalCWMDialogs }
    lateinit var dialog: Ask
    withRegistry("codeWithMe.modal.dialogs.show.all") { dialog = forClient(UiClient.appSession) { Ask("Rename").also { it.show() } } }
    val model = waitFor("the dialog on the client") { dialogs.firstOrNull { it.title == "Rename" } }
    assertEquals(listOf("OK", "Cancel"), listOfNotNull(model.acceptButton.value, *model.buttons.value.toTypedArray()).map { it.content.getText() })
    UiClient.connection.act { model.acceptButton.value!!.action.click.fire(Unit) }
    waitFor("the dialog closed on the host") { dialog.isDisposed.takeIf { it } }
    assertEquals(DialogWrapper.OK_EXIT_CODE, dialog.exitCode)
  }

  @Test
  fun `a guest's modal dialog is cancelled when listed so, else refused with a notice, and never shown on the client`() {
    val session = UiClient.appSession
    val cancelled = forClient(session) { Ask("Add File to Git").also { it.show() } }
    assertEquals(DialogWrapper.CANCEL_EXIT_CODE, cancelled.exitCode)

    val refused = forClient(session) { Ask("Delete everything").also { it.show() } }
    assertTrue(refused.isDisposed)
    assertTrue(UiClient.connection.act { it.getUIAutomationInteractionModel().activeDialogs.isEmpty() })
    waitFor("the notice on the guest") { UiClient.connection.notices().takeIf { SplitBackendBundle.message("notification.not.implemented") in it } }
  }

  @Test
  fun `a guest's message boxes are answered without being shown, the owner's are shown`() {
    val asked = mutableListOf<String>()
    val old = TestDialogManager.setTestDialog { asked.add(it); Messages.YES }
    try {
      val session = UiClient.appSession
      assertEquals(Messages.NO, forClient(session) { Messages.showYesNoDialog(TestHost.project, "Delete?", "Confirm", null) })
      assertEquals(Messages.CANCEL, forClient(session) { Messages.showOkCancelDialog(TestHost.project, "Go?", "Confirm", "Go", "Stay", null) })
      forClient(session) { Messages.showMessageDialog(TestHost.project, "Done", "Info", null) }
      assertEquals(emptyList<String>(), asked)
      assertEquals(Messages.YES, forClient(Controller.appSession) { Messages.showYesNoDialog(TestHost.project, "Delete?", "Confirm", null) })
      assertEquals(listOf("Delete?"), asked)
    }
    finally {
      TestDialogManager.setTestDialog(old)
    }
  }
}
