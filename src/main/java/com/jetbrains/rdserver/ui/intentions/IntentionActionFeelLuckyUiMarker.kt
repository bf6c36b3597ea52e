package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.jetbrains.rdserver.ui.feelLuckUi.FeelLuckyUiMarker
import com.jetbrains.rdserver.ui.feelLuckUi.ModalDialogSilentOption
import com.jetbrains.rdserver.ui.feelLuckUi.PopupShowOption

/**
 * Marks the run of an intention the client chose from its Alt+Enter menu: the popups and dialogs the
 * intention opens are shown to the client; its message boxes are not answered for it.
 */
data class IntentionActionFeelLuckyUiMarker(private val intention: IntentionAction) : FeelLuckyUiMarker {
  override fun mayShowPopup(): PopupShowOption = PopupShowOption.ConvertAndShow

  override fun maySkipModalDialog(): ModalDialogSilentOption = ModalDialogSilentOption.Show

  override fun mayUseDefaultValueInMessageBox(): Boolean = false

  companion object {
    /**
     * Unwraps the delegate first, so that markers for the same intention are equal whether it came
     * wrapped or not, since data class equality compares intention.
     */
    fun createToken(intention: IntentionAction): FeelLuckyUiMarker = IntentionActionFeelLuckyUiMarker(IntentionActionDelegate.unwrap(intention))
  }
}
