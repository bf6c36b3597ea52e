/*
 * Decides from a dialog's title whether a modal dialog may be skipped, and with which silent
 * result, and whether a message box may use its default values.
 */
package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry

class ModalUIShowPolicy {
  companion object {
    private val dialogTitlesWithSkippedUISilentAccept = setOf(
      ""
    )
    private val dialogTitlesWithSkippedUISilentCancel = setOf(
      "Add File to Git"
    )
    private val dialogTitlesWithDefaultMessageBoxValues = setOf(
      "No Test Roots Found"
    )


    fun maySkipModalDialog(title: String): ModalDialogSilentOption {
      return when {
        // The registry flag is checked first, so while it is on every title yields Show; a title
        // in neither set yields SilentForbidden.
        Registry.`is`("codeWithMe.modal.dialogs.show.all") -> ModalDialogSilentOption.Show
        dialogTitlesWithSkippedUISilentAccept.contains(title) -> ModalDialogSilentOption.Accept
        dialogTitlesWithSkippedUISilentCancel.contains(title) -> ModalDialogSilentOption.Cancel
        else -> ModalDialogSilentOption.SilentForbidden
      }
    }

    fun mayUseDefaultValueInMessageBox(title: String?): Boolean {
      return dialogTitlesWithDefaultMessageBoxValues.contains(title)
    }

    /**
     * Only the owner session may be shown modal UI.
     */
    fun canShowModalUI(session: ClientAppSession): Boolean {
      return session.isOwner
    }
  }
}
