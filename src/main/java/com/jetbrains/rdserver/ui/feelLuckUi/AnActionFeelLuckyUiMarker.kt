/*
 * A marker that uses the action id to decide how UI raised during the action is treated: popups,
 * modal dialogs and default answers in message boxes. Fixed sets of ids drive most choices. Popups
 * also consult the session's dynamic action registry and the "New" action group. The nested
 * Factory creates a marker for any action.
 */
package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.ide.actions.NewActionGroup
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import java.util.function.Predicate

/**
 * As a data class, equality and toString cover the id, the action and the session; the toString
 * appears in the helper's trace logs.
 */
data class AnActionFeelLuckyUiMarker(private val actionId: String, private val action: AnAction, private val appSession: ClientAppSession) : ActionFeelLuckyUiMarker {
  companion object {
    // Actions whose modal dialogs are accepted without being shown.
    private val anActionsWithSkippedModalUi = setOf(
      "\$Paste",
      "\$Delete",
      "ImplementMethods",
      "SafeDelete",
      "Inline"
    )
    // Actions whose popups are converted and shown.
    private val anActionsWithPopup = setOf(
      "GotoDeclaration",
      "GotoImplementation",
      "ShowUsages",
      "NewClass",
      "ShowSiblings",
      "QuickTypeDefinition",
      "QuickPreview",
      "QuickImplementations",
      "QuickJavaDoc"
    )

    // Actions whose popups must not be shown.
    private val anActionsWithForbiddenPopup = emptySet<String>()

    // Actions whose modal dialogs are always shown.
    private val anActionsWithAllowedModalUi = setOf(
      "PhpNewFile",
    )

    // Actions whose message boxes may be answered with the default value.
    private val anActionsWithDefaultMessageBoxValue = setOf(
      "GotoDeclaration",
      "ShowUsages",
      "FindUsages",
      "Test...",
      "\$Undo",
      "\$Redo",
      "\$Delete"
    )
  }

  /**
   * The checks run in order, and the first match wins. The fixed sets come first, then the dynamic
   * action registry, looked up both by id and by the action object, then membership in the New
   * group.
   */
  override fun mayShowPopup(): PopupShowOption {
    if (anActionsWithPopup.contains(actionId)) return PopupShowOption.ConvertAndShow
    if (anActionsWithForbiddenPopup.contains(actionId)) return PopupShowOption.Forbid

    val actionsIdHolder = appSession.service<DynamicActionsIdHolder>()
    if (actionsIdHolder.getActionById(actionId) != null) return PopupShowOption.ConvertAndShow
    if (actionsIdHolder.getId(action) != null) return PopupShowOption.ConvertAndShow

    // Actions from the "New" group show their popup as well.
    val newGroupAction = ActionManagerEx.getInstanceEx().getAction("NewGroup") as ActionGroup
    val groupMatches = NewActionGroup.anyActionFromGroupMatches(newGroupAction, false, Predicate.isEqual(action))
    val newPopupMenu = NewActionGroup.isActionInNewPopupMenu(action)
    // Either check is enough, and both are evaluated before the test.
    if (groupMatches || newPopupMenu) return PopupShowOption.ConvertAndShow
    // FallbackToDefault makes the helper apply its session-wide default instead.
    return PopupShowOption.FallbackToDefault
  }

  /**
   * Examples: "PhpNewFile" gives Show, "Inline" gives Accept, and any unlisted id gives
   * SilentForbidden unless the registry flag forces Show for all.
   */
  override fun maySkipModalDialog(): ModalDialogSilentOption {
    if (Registry.`is`("codeWithMe.modal.dialogs.show.all") || anActionsWithAllowedModalUi.contains(actionId)) return ModalDialogSilentOption.Show
    return if (anActionsWithSkippedModalUi.contains(actionId)) ModalDialogSilentOption.Accept else ModalDialogSilentOption.SilentForbidden
  }
  override fun mayUseDefaultValueInMessageBox(): Boolean {
    return anActionsWithDefaultMessageBoxValue.contains(actionId)
  }
  class Factory : ActionFeelLuckyUiMarkerFactory {
  /**
   * This never returns null, so once it is reached, factories after it are never asked.
   */
  override fun tryCreate(actionId: String, action: AnAction, dataContext: DataContext, session: ClientAppSession): ActionFeelLuckyUiMarker {
    return AnActionFeelLuckyUiMarker(actionId, action, session)
  }
  }
}
