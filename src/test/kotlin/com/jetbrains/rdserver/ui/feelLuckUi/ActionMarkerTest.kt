/*
 * Checks what an action's feel-lucky UI marker decides for popups and modal dialogs, depending on
 * the action's id and kind. marker builds a marker for the guest session, and withRegistry sets a
 * boolean registry key to true for one block and resets it afterwards, even if the block throws;
 * DialogsTest imports it as well.
 */
package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rdserver.ui.UiClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * An action that does nothing, so a marker's decision can only come from its id and the way the
 * action was registered.
 */
internal class Plain : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}

/** The marker of the client's action [id]. */
internal fun marker(id: String, action: AnAction = Plain()) = AnActionFeelLuckyUiMarker(id, action, UiClient.appSession)

internal fun withRegistry(key: String, block: () -> Unit) {
  Registry.get(key).setValue(true)
  try { block() } finally { Registry.get(key).resetToDefault() }
}

class ActionMarkerTest {
  @Test
  fun `an action's marker converts the popups of listed, dynamic and New actions, and accepts or shows the dialogs of listed ones`() {
    val session = UiClient.appSession
    // One action gets an id from the session's DynamicActionsIdHolder and the other is added to
    // the "NewGroup" group; both get ConvertAndShow under an unlisted id, while a plain unlisted
    // action gets FallbackToDefault.
    val dynamic = Plain().also { session.getService(DynamicActionsIdHolder::class.java)!!.getOrCreateId(it) }
    val newItem = Plain().also { (ActionManager.getInstance().getAction("NewGroup") as DefaultActionGroup).add(it) }
    assertEquals(PopupShowOption.ConvertAndShow, marker("Unlisted", dynamic).mayShowPopup())
    assertEquals(PopupShowOption.ConvertAndShow, marker("Unlisted", newItem).mayShowPopup())
    assertEquals(PopupShowOption.FallbackToDefault, marker("Unlisted").mayShowPopup())
    // Modal dialogs: "$Paste" gives Accept, "PhpNewFile" gives Show, an unlisted id gives
    // SilentForbidden, and with the registry flag on "$Paste" gives Show instead.
    assertEquals(ModalDialogSilentOption.Accept, marker("\$Paste").maySkipModalDialog())
    assertEquals(ModalDialogSilentOption.Show, marker("PhpNewFile").maySkipModalDialog())
    assertEquals(ModalDialogSilentOption.SilentForbidden, marker("Unlisted").maySkipModalDialog())
    withRegistry("codeWithMe.modal.dialogs.show.all") { assertEquals(ModalDialogSilentOption.Show, marker("\$Paste").maySkipModalDialog()) }
    // A marker made by the factory for "ShowUsages" with an empty data context must convert and
    // show its popup.
    val created = ActionFeelLuckyUiMarkerFactory.createActionFeelLuckyUiMarker("ShowUsages", Plain(), DataContext.EMPTY_CONTEXT, session)
    assertEquals(PopupShowOption.ConvertAndShow, created.mayShowPopup())
  }
}
