package com.jetbrains.rdserver.ui.feelLuckUi

/**
 * Says, for the interaction it stands for, how popups, modal dialogs and message boxes raised while
 * it is active are handled for a non-owner client (see [BackendFeelLuckyUiHelper]).
 */
interface FeelLuckyUiMarker {
  /**
   * How a popup raised during this interaction is handled.
   */
  fun mayShowPopup(): PopupShowOption

  /**
   * How a modal dialog raised during this interaction is handled.
   */
  fun maySkipModalDialog(): ModalDialogSilentOption

  /**
   * True lets a message box be answered with its default value.
   */
  fun mayUseDefaultValueInMessageBox(): Boolean
}

/** A marker for an action the client invoked. */
interface ActionFeelLuckyUiMarker : FeelLuckyUiMarker

enum class PopupShowOption {
  ConvertAndShow, Forbid, FallbackToDefault
}

enum class ModalDialogSilentOption {
  Accept, Cancel, Show, SilentForbidden
}

/**
 * Marks what runs when the client works a converted control (a button, link, tree or list item): the
 * client's own click, so the popups and dialogs it opens are shown to it, and message boxes are not
 * answered for it.
 */
class BeControlsFeelLuckyUiMarker : FeelLuckyUiMarker {
  override fun mayShowPopup(): PopupShowOption = PopupShowOption.ConvertAndShow

  /**
   * Show: the dialog goes to the client rather than being settled for it.
   */
  override fun maySkipModalDialog(): ModalDialogSilentOption = ModalDialogSilentOption.Show

  /**
   * The client answers its own message boxes.
   */
  override fun mayUseDefaultValueInMessageBox(): Boolean = false

  override fun toString(): String = "BeControlsFeelLuckyUiMarker"
}
