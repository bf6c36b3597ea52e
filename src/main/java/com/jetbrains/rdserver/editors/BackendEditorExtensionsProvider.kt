package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.TextControlExtension

/** Adds models to the text control of an editor the host binds for a client. */
interface BackendEditorExtensionsProvider {
  companion object {
    val EP_NAME: ExtensionPointName<BackendEditorExtensionsProvider> = ExtensionPointName("com.intellij.rdserver.editorExtensionsProvider")
  }

  /**
   * Called for each editor bound for the session's client; an empty list adds nothing.
   */
  fun getExtensions(session: ClientAppSession, editor: Editor): List<TextControlExtension>
}
