/*
 * Checks how host dialogs reach clients. The controller's dialogs are drawn on its client in the
 * lux tests or sent as BeDialog models; a guest's dialogs are shown, cancelled or refused, and a
 * guest's message boxes are answered without being shown. Ask and Form are small DialogWrappers,
 * forClient runs code under a session's client id, and LuxScreen.show shows a dialog for the
 * controller and finds it on the client. Shows start through EventQueue.invokeLater so that the
 * test thread goes on while a dialog is up, and each test closes its dialogs in a finally block.
 */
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
import com.jetbrains.rd.ide.model.LxDialog
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import com.jetbrains.rdserver.lux.LuxScreen
import com.jetbrains.rdserver.ui.UiClient
import com.jetbrains.rdserver.ui.feelLuckUi.withRegistry
import com.jetbrains.thinclient.ThinClient
import java.awt.Dialog
import java.awt.EventQueue
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test

/**
 * A confirmation dialog with the given title whose centre is a "Sure?" label; the title is set
 * before init(), which builds the window from createCenterPanel.
 */
private class Ask(title: String) : DialogWrapper(TestHost.project) {
  init {
    setTitle(title)
    init()
  }

  override fun createCenterPanel(): JComponent = JLabel("Sure?")
}

/** A dialog with a field to type in and a button to press. */
private class Form(modality: DialogWrapper.IdeModalityType) : DialogWrapper(TestHost.project, true, modality) {
  /**
   * The field, the button and the pressed flag are public so that tests can type, click and check
   * the result.
   */
  val field = JTextField(8)
  /**
   * An AtomicBoolean, since the button's listener sets it on the event thread while the test
   * thread reads it.
   */
  val pressed = AtomicBoolean(false)
  val button = JButton("Go").apply { addActionListener { pressed.set(true) } }

  init {
    // The modality is in the title, for example "Form IDE" or "Form MODELESS", so two forms in one
    // test have distinct titles to be found by.
    title = "Form $modality"
    init()
  }

  override fun createCenterPanel(): JComponent = JPanel().apply { add(JLabel("Name")); add(field); add(button) }
}

class DialogsTest {
  /** Runs [action] on the host's event thread for [session]'s client, on a host that serves guests rather than a remote-development frontend. */
  private fun <T> forClient(session: ClientAppSession, action: () -> T): T {
    // The property is false only while the action runs, and the finally block sets it to "true"
    // afterwards, whatever it held before.
    val key = "idea.remote.dev.host"
    System.setProperty(key, "false")
    try {
      // onEdt hands back the action's result, so callers get the dialog or message answer
      // directly.
      return TestHost.onEdt { ClientId.withExplicitClientId(session.clientId) { action() } }
    }
    finally {
      System.setProperty(key, "true")
    }
  }

  /** Shows [dialog] for the controller on the remote development host, and finds it on the client. */
  private fun LuxScreen.show(dialog: DialogWrapper): LxDialog {
    // The show is queued rather than run here, so that a modal show does not hold this thread; the
    // dialog is then found on the client by its title, which must be unique among the shown
    // dialogs.
    EventQueue.invokeLater { ClientId.withExplicitClientId(Controller.appSession.clientId) { dialog.show() } }
    return find("the dialog") { it is LxDialog && it.title.valueOrNull == dialog.title } as LxDialog
  }

  @Tag("lux")
  @Test
  fun `a dialog shown for the controller is drawn on its client, whose clicks and typing act on it and are drawn there`() = LuxScreen().use { screen ->
    val form = Form(DialogWrapper.IdeModalityType.IDE)
    val model = screen.show(form)
    try {
      // Both the label "Name" and the button text "Go" must appear in what the client draws.
      screen.drawn(model, "Name", "Go")
      val window = SwingUtilities.getWindowAncestor(form.rootPane)
      // The size the client reports must equal the host window's width and height.
      assertEquals(LxSize(window.width, window.height), Controller.connection.act { model.preferredSize.valueOrNull })
      screen.focus(model)
      screen.click(model, form.field)
      // takeIf turns false into null, so waitFor keeps asking until the field really owns focus
      // before anything is typed.
      waitFor("the field focused") { TestHost.onEdt { form.field.isFocusOwner }.takeIf { it } }
      screen.type(model, "Ann")
      assertEquals("Ann", TestHost.onEdt { form.field.text })
      // After typing, the client must show the field as it now is on the host.
      screen.shows(model, form.field)
      screen.click(model, form.button)
      assertTrue(form.pressed.get())
    }
    finally {
      TestHost.onEdt { form.close(DialogWrapper.OK_EXIT_CODE) }
    }
  }

  @Tag("lux")
  @Test
  fun `a modal dialog on the controller's client blocks the client's clicks in the window behind it`() = LuxScreen().use { screen ->
    val behind = Form(DialogWrapper.IdeModalityType.MODELESS)
    val behindModel = screen.show(behind)
    val modal = Form(DialogWrapper.IdeModalityType.IDE)
    try {
      // An IDE-modal form is shown over the modeless one; the first click behind it must not press
      // the button, and the same click after the modal form closes must.
      screen.show(modal)
      screen.click(behindModel, behind.button)
      assertFalse(behind.pressed.get())
      TestHost.onEdt { modal.close(DialogWrapper.OK_EXIT_CODE) }
      screen.click(behindModel, behind.button)
      assertTrue(behind.pressed.get())
    }
    finally {
      TestHost.onEdt { modal.close(DialogWrapper.OK_EXIT_CODE); behind.close(DialogWrapper.OK_EXIT_CODE) }
    }
  }

  @Tag("lux")
  @Test
  fun `a document-modal dialog on the controller's client blocks its owner, and its show lasts past AWT's idle time`() = LuxScreen().use { screen ->
    val owner = Form(DialogWrapper.IdeModalityType.MODELESS)
    // A plain JDialog, document-modal and owned by the owner form's window, built and packed on
    // the event thread.
    val dialog = TestHost.onEdt {
      JDialog(SwingUtilities.getWindowAncestor(owner.rootPane), "Document", Dialog.ModalityType.DOCUMENT_MODAL).apply { add(JLabel("Wait")); pack() }
    }
    val shown = AtomicBoolean(false)
    // Setting the document-modal dialog visible holds this queued task until the dialog closes, so
    // shown turns true only after that.
    EventQueue.invokeLater { ClientId.withExplicitClientId(Controller.appSession.clientId) { owner.show(); dialog.isVisible = true }; shown.set(true) }
    try {
      val ownerModel = screen.find("the owner") { it is LxDialog && it.title.valueOrNull == owner.title }
      screen.find("the dialog") { it is LxDialog && it.title.valueOrNull == "Document" }
      Thread.sleep(1500) // AWT ends an event thread idle for a second while it knows of no live window peer
      screen.click(ownerModel, owner.button)
      assertFalse(owner.pressed.get())
      // shown still being false after the wait shows that the blocking show outlasted the sleep.
      assertFalse(shown.get())
    }
    finally {
      TestHost.onEdt { dialog.dispose(); owner.close(DialogWrapper.OK_EXIT_CODE) }
    }
  }

  /**
   * Reads the contents of every notification in the client's notifications model.
   */
  private fun ThinClient.Connection.notices() = act { it.newNotificationsModel.notifications.values.map { n -> n.content } }

  @Test
  fun `the controller's dialog is shown on its client and kept in step with it, until the client closes it`() {
    val connection = Controller.connection
    val session = Controller.appSession
    // The client's list of active dialogs, which the host fills for the controller's shown
    // dialogs.
    val dialogs = connection.act { it.getUIAutomationInteractionModel().activeDialogs }
    val dialog = forClient(session) { Ask("Confirm") }
    val shown = AtomicBoolean(false)
    // shown is set in finally, so the wait at the end ends even if the show throws.
    EventQueue.invokeLater {
      try {
        ClientId.withExplicitClientId(session.clientId) { dialog.show() }
      }
      finally {
        shown.set(true)
      }
    }
    // Waits until a dialog titled "Confirm" appears on the client; its content must hold only the
    // "Sure?" label.
    val model: BeDialog = waitFor("the dialog on the client") { dialogs.firstOrNull { it.title == "Confirm" } }
    assertEquals(listOf("Sure?"), descendantsOfType(model.content.valueOrNull!!, BeLabel::class.java).map { it.getText() }.toList())
    // Setting OK on the client's model must dispose the host dialog with isOK true.
    connection.act { model.result.set(DialogResult.OK) }
    waitFor("the dialog closed on the host") { dialog.isDisposed.takeIf { it } }
    assertTrue(dialog.isOK)
    // The host's show is awaited only after the client has removed the model from its active
    // dialogs.
    connection.act { dialogs.remove(model) }
    waitFor("the host's show to return") { shown.get().takeIf { it } }
  }

  @Test
  fun `a guest's dialog shown to it comes with its buttons, and the client's OK closes it on the host as OK`() {
    val dialogs = UiClient.connection.act { it.getUIAutomationInteractionModel().modalCWMDialogs }
    lateinit var dialog: Ask
    // The registry flag is on only while the guest shows the dialog, and its dialog is looked for
    // among the client's modal dialogs.
    withRegistry("codeWithMe.modal.dialogs.show.all") { dialog = forClient(UiClient.appSession) { Ask("Rename").also { it.show() } } }
    val model = waitFor("the dialog on the client") { dialogs.firstOrNull { it.title == "Rename" } }
    // The accept button comes first and the other buttons follow, giving "OK" then "Cancel".
    assertEquals(listOf("OK", "Cancel"), listOfNotNull(model.acceptButton.value, *model.buttons.value.toTypedArray()).map { it.content.getText() })
    // Firing the accept button's click on the client must close the host dialog with OK_EXIT_CODE.
    UiClient.connection.act { model.acceptButton.value!!.action.click.fire(Unit) }
    waitFor("the dialog closed on the host") { dialog.isDisposed.takeIf { it } }
    assertEquals(DialogWrapper.OK_EXIT_CODE, dialog.exitCode)
  }

  @Test
  fun `a guest's modal dialog is cancelled when listed so, else refused with a notice, and never shown on the client`() {
    val session = UiClient.appSession
    // A guest's "Add File to Git" dialog ends with CANCEL_EXIT_CODE.
    val cancelled = forClient(session) { Ask("Add File to Git").also { it.show() } }
    assertEquals(DialogWrapper.CANCEL_EXIT_CODE, cancelled.exitCode)

    // A guest's "Delete everything" dialog is disposed, nothing appears in the client's active
    // dialogs, and the guest gets the "notification.not.implemented" notice.
    val refused = forClient(session) { Ask("Delete everything").also { it.show() } }
    assertTrue(refused.isDisposed)
    assertTrue(UiClient.connection.act { it.getUIAutomationInteractionModel().activeDialogs.isEmpty() })
    waitFor("the notice on the guest") { UiClient.connection.notices().takeIf { SplitBackendBundle.message("notification.not.implemented") in it } }
  }

  @Test
  fun `a guest's message boxes are answered without being shown, the owner's are shown`() {
    val asked = mutableListOf<String>()
    // The test dialog records each message and answers YES; the handler in place before is put
    // back in finally.
    val old = TestDialogManager.setTestDialog { asked.add(it); Messages.YES }
    try {
      val session = UiClient.appSession
      // A guest's yes/no box answers NO and its ok/cancel box answers CANCEL, and none of the
      // three messages reaches the test dialog, so asked stays empty.
      assertEquals(Messages.NO, forClient(session) { Messages.showYesNoDialog(TestHost.project, "Delete?", "Confirm", null) })
      assertEquals(Messages.CANCEL, forClient(session) { Messages.showOkCancelDialog(TestHost.project, "Go?", "Confirm", "Go", "Stay", null) })
      forClient(session) { Messages.showMessageDialog(TestHost.project, "Done", "Info", null) }
      assertEquals(emptyList<String>(), asked)
      // The controller's yes/no box is shown, reaching the test dialog, which answers YES and
      // records "Delete?".
      assertEquals(Messages.YES, forClient(Controller.appSession) { Messages.showYesNoDialog(TestHost.project, "Delete?", "Confirm", null) })
      assertEquals(listOf("Delete?"), asked)
    }
    finally {
      TestDialogManager.setTestDialog(old)
    }
  }
}
