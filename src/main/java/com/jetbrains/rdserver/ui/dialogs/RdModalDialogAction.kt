package com.jetbrains.rdserver.ui.dialogs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Readies a modal dialog of type [T] that the feel-lucky policy accepts for a client without showing
 * it: run before the dialog's default button is pressed. Registered per dialog class on
 * `com.intellij.rdserver.modalDialogAction`.
 */
interface RdModalDialogAction<T : DialogWrapper> {
  /**
   * Called with the dialog typed as T before its default button is pressed; the dialog is never
   * shown.
   */
  fun execute(lifetime: Lifetime, session: ClientAppSession, dialogWrapper: T)
}
