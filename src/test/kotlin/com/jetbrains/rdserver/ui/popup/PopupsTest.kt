/*
 * Checks how popups that the host creates for a guest are mirrored on the guest's UI automation
 * model. It covers list popups, disposal, balloons, component popups gated by a registry policy,
 * and context menus sent either as a menu model or as an action popup. Each test creates the popup
 * on the EDT under the guest's client id through asGuest. It then finds the new entry on the
 * client as the activePopups key missing from a snapshot taken beforehand. The client acts back
 * through its connection, by firing a line's signal, removing a popup or hiding a balloon, and the
 * test checks what reached the host. Registry keys are set only around the creating call and are
 * reset in finally.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.openapi.ui.popup.MnemonicNavigationFilter
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.getUIAutomationInteractionModel
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.ActionPopupContent
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeActionPopupLine
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.ide.model.uiautomation.BePosition
import com.jetbrains.rd.ide.model.GroupModel
import com.jetbrains.rd.ide.model.BeListPopupLine
import com.jetbrains.rd.ide.model.DefaultPopupContent
import com.jetbrains.rd.ide.model.WizardPopupContent
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.UiClient
import java.awt.Point
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A list step of plain values that records what is chosen and when the popup's final runnable runs. */
private class Pick(private val values: List<String>, private val done: MutableList<String>) : ListPopupStep<String> {
  override fun getValues() = values
  override fun isSelectable(value: String) = true
  override fun getIconFor(value: String): Icon? = null
  override fun getTextFor(value: String) = value
  override fun getSeparatorAbove(value: String): ListSeparator? = null
  override fun getDefaultOptionIndex() = 0
  override fun getTitle() = "Pick one"
  /**
   * Records the choice and ends the popup as a final choice; hasSubstep is always false, so no
   * substep is offered.
   */
  override fun onChosen(selectedValue: String, finalChoice: Boolean): PopupStep<*>? {
    done.add("chosen $selectedValue")
    return PopupStep.FINAL_CHOICE
  }
  override fun hasSubstep(selectedValue: String) = false
  override fun canceled() {}
  override fun isMnemonicsNavigationEnabled() = false
  override fun getMnemonicNavigationFilter(): MnemonicNavigationFilter<String>? = null
  override fun isSpeedSearchEnabled() = false
  override fun isAutoSelectionEnabled() = false
  /**
   * Expected to run only once the popup has been closed; the first test checks this by its place
   * after "chosen" in done.
   */
  override fun getFinalRunnable() = Runnable { done.add("final") }
}

class PopupsTest {
  /**
   * Fetched anew on every access through the guest's connection, so each test keeps one copy in a
   * local.
   */
  private val uiModel get() = UiClient.connection.act { it.getUIAutomationInteractionModel() }

  /**
   * Runs action on the EDT with the guest's client id set explicitly, so the popup factory creates
   * the popup for that guest, and returns the action's value.
   */
  private fun <T> asGuest(action: () -> T): T = TestHost.onEdt { ClientId.withExplicitClientId(UiClient.appSession.clientId) { action() } }

  @Test
  fun `a list popup made by the host for a guest is shown on it, and the guest's choice runs the step and closes it`() {
    val done = CopyOnWriteArrayList<String>()
    val model = uiModel
    // A snapshot of the keys taken before the popup appears, so the new popup is the one key
    // missing from it.
    val before = model.activePopups.keys.toSet()
    // The cast is unchecked and is needed because Pick is a ListPopupStep<String> while the call
    // is given a ListPopupStep<Any>.
    asGuest { JBPopupFactory.getInstance().createListPopup(Pick(listOf("Apple", "Pear"), done) as ListPopupStep<Any>).showInCenterOf(JPanel()) }
    val (id, popup) = TestHost.waitFor("the popup on the client") { model.activePopups.entries.firstOrNull { it.key !in before }?.toPair() }
    val step = (popup.content as WizardPopupContent).step
    assertEquals("Pick one", step.title)
    val lines = step.items.toList()
    // A line's text is the concatenation of every BeLabel under its column elements; each line
    // here holds one value.
    assertEquals(listOf("Apple", "Pear"), lines.map { l -> l.columnElements.flatMap { descendantsOfType(it, BeLabel::class.java).toList() }.joinToString("") { it.getText() } })

    // Firing the second line's signal is the guest choosing "Pear".
    UiClient.connection.act { (lines[1] as BeListPopupLine).signal.fire(Unit) }
    // Running an empty block on the EDT drains the host's queued work, so onChosen has run before
    // done is checked.
    TestHost.onEdt {}
    assertEquals(listOf("chosen Pear"), done)
    // A second drain lets the final choice set the popup's result.
    TestHost.onEdt {}
    assertEquals(DialogResult.CLOSE, popup.result.value, "a final choice accepts the popup, which then asks the client to close it")
    // The client removes the popup, which closes it. Only after this does the step's final
    // runnable run.
    UiClient.connection.act { model.activePopups.remove(id) }
    TestHost.onEdt {}
    assertEquals(listOf("chosen Pear", "final"), done, "the step's final runnable runs once the client has closed the popup")
  }

  @Test
  fun `a popup the host disposes is taken off the guest`() {
    val model = uiModel
    val before = model.activePopups.keys.toSet()
    // also keeps the popup object itself, so it can be disposed later under the guest's id.
    val shown = asGuest { JBPopupFactory.getInstance().createListPopup(Pick(listOf("Apple"), CopyOnWriteArrayList()) as ListPopupStep<Any>).also { it.showInCenterOf(JPanel()) } }
    val id = TestHost.waitFor("the popup on the client") { model.activePopups.keys.firstOrNull { it !in before } }
    asGuest { shown.dispose() }
    // takeIf turns false into null, so waitFor polls until the id has left the client's map.
    TestHost.waitFor("the popup gone from the client") { (id !in model.activePopups.keys).takeIf { it } }
  }

  @Test
  fun `a balloon made by the host for a guest is shown on it, and its closing on the client reaches the listeners`() {
    val closed = CopyOnWriteArrayList<Boolean>()
    val model = uiModel
    val owner = JPanel()
    val balloon = asGuest {
      // The builder is given null for every argument after the text. The balloon is shown below a
      // detached panel, anchored at (1, 1).
      JBPopupFactory.getInstance().createHtmlTextBalloonBuilder("<b>Saved</b>", null, null, null, null).createBalloon().also {
        it.addListener(object : JBPopupListener {
          override fun onClosed(event: LightweightWindowEvent) { closed.add(event.isOk) }
        })
        it.show(RelativePoint(owner, Point(1, 1)), Balloon.Position.below)
      }
    }
    // singleOrNull waits for exactly one balloon on the client; a second balloon would keep it
    // null as well.
    val shown: BeBalloon = TestHost.waitFor("the balloon on the client") { model.beBalloons.values.singleOrNull() }
    // Hiding with true from the client must reach the host's listener as an OK close, leaving
    // closed as [true].
    UiClient.connection.act { shown.hideWithResult.fire(true) }
    TestHost.waitFor("the balloon closed") { closed.firstOrNull() }
    assertEquals(listOf(true), closed)
    assertTrue(model.beBalloons.isEmpty(), "the closed balloon is gone from the client")
    assertTrue(balloon.isDisposed)
  }

  @Test
  fun `a guest's component popup is converted and shown where the policy lets it, else it never reaches the guest`() {
    val model = uiModel
    // A local helper that builds a popup holding one label with the given text and shows it, under
    // the guest's id, centred on a detached panel.
    fun show(text: String) = asGuest {
      JBPopupFactory.getInstance().createComponentPopupBuilder(JPanel().apply { add(JLabel(text)) }, null).createPopup().also { it.showInCenterOf(JPanel()) }
    }
    val before = model.activePopups.keys.toSet()
    show("Forbidden")
    // Drains the EDT, then expects no new popup key: with the registry key at its default, the
    // policy forbids this popup for a guest.
    TestHost.onEdt {}
    assertEquals(before, model.activePopups.keys.toSet(), "a guest gets no popup the policy forbids")

    val key = "codeWithMe.popups.convert.and.show.all"
    Registry.get(key).setValue(true)
    // The key is reset right after the popup is created, even if creation throws, so the setting
    // cannot leak into other tests.
    val popup = try { show("Details") } finally { Registry.get(key).resetToDefault() }
    val (id, shown) = TestHost.waitFor("the popup on the client") { model.activePopups.entries.firstOrNull { it.key !in before }?.toPair() }
    val content = (shown.content as DefaultPopupContent).control
    assertEquals(listOf("Details"), descendantsOfType(content, BeLabel::class.java).map { it.getText() }.toList())
    // Removing the popup on the client must close it on the host, which shows as isDisposed
    // turning true.
    UiClient.connection.act { model.activePopups.remove(id) }
    TestHost.waitFor("the popup closed on the host") { popup.isDisposed.takeIf { it } }
  }

  @Test
  fun `a context menu the host opens for a guest reaches it as a menu model where the new menu is on, else as an action popup`() {
    val model = uiModel
    // The underscore marks the mnemonic; the line checked below must come without it, as "Greet".
    val group = DefaultActionGroup(object : AnAction("_Greet") {
      override fun actionPerformed(e: AnActionEvent) {}
    })
    val key = "rdct.new.action.menu"
    val invoker = JPanel()
    fun open() = asGuest {
      // withScreenBounds places the invoker at screen point (100, 200). Showing the menu at (3, 4)
      // inside it gives the screen point (103, 204) that the menu model's context must report.
      BackendClientComponentHost.getInstance().withScreenBounds(invoker, Rectangle(100, 200, 30, 20)) {
        ActionManager.getInstance().createActionPopupMenu("TestContextMenu", group).component.show(invoker, 3, 4)
      }
    }
    // Registering the group gives it the action id that the menu model reports. It is unregistered
    // in finally.
    ActionManager.getInstance().registerAction("Test.ContextMenu", group)
    try {
      Registry.get(key).setValue(true)
      // The new-menu key is on only while the menu opens, and is reset even if opening throws.
      try { open() } finally { Registry.get(key).resetToDefault() }
      val menu = TestHost.waitFor("the menu on the client") { model.contextMenu.value }
      assertEquals("TestContextMenu", menu.place)
      assertEquals("Test.ContextMenu", (menu.group as GroupModel).actionId)
      assertEquals(BePopupPositionScreenPointContext(103, 204, BePosition.TOP), menu.context)
      // The client clears the menu before the second case opens it again.
      UiClient.connection.act { model.contextMenu.set(null) }

      val before = model.activePopups.keys.toSet()
      // With the key back at its default, the same menu must arrive as an action popup in
      // activePopups instead.
      open()
      val (id, popup) = TestHost.waitFor("the action popup on the client") { model.activePopups.entries.firstOrNull { it.key !in before }?.toPair() }
      val step = (popup.content as ActionPopupContent).step
      assertEquals("TestContextMenu", step.place)
      val lines = step.items.toList()
      assertEquals(listOf("Greet"), lines.map { l -> l.columnElements.flatMap { descendantsOfType(it, BeLabel::class.java).toList() }.joinToString("") { it.getText() } })
      assertEquals("Greet", ((lines.single() as BeActionPopupLine).action as ActionBaseModel).presentation.text, "the line's action comes without its mnemonic mark")
      UiClient.connection.act { model.activePopups.remove(id) }
    }
    finally {
      ActionManager.getInstance().unregisterAction("Test.ContextMenu")
    }
  }
}
