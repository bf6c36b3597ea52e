package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.BeAbstractPopup

/**
 * Asks for a popup that a local session opens to be reflected: shown as usual on the host, and also
 * built as a model, which is handed to the handler once the popup is shown.
 */
internal interface BackendBePopupReflectionHandler {
  /** Whether the popup that [session] opens now, while the action [actionId] runs (if any), is reflected. */
  fun shouldBeReflected(session: ClientAppSession, actionId: String?): Boolean

  /**
   * Gets the shown popup together with the model built for it.
   */
  fun reflectedPopupWasShown(popup: BackendBeAbstractPopup, model: BeAbstractPopup)

  companion object {
    // Handlers are registered under this id; shouldBeReflected is asked of them.
    val EP: ExtensionPointName<BackendBePopupReflectionHandler> = ExtensionPointName("com.intellij.rdserver.popupReflectionHandler")
  }
}
