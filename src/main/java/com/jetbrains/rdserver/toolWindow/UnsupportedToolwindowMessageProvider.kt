/*
 * Declares an extension point whose implementations return an empty-text model for a client
 * project session, or null if they have none.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.BeEmptyText

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@ApiStatus.Experimental
interface UnsupportedToolwindowMessageProvider {
  fun getUnsupportedToolwindowMessage(session: ClientProjectSession): BeEmptyText?

  companion object {
    val EP_NAME =
      ExtensionPointName.create<UnsupportedToolwindowMessageProvider>("com.intellij.rdserver.unsupportedToolwindowMessageProvider")
  }
}
