package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.ui.content.Content

/**
 * Decides, for the tool windows it applies to, which contents are kept from remote clients.
 */
interface BackendToolWindowContentInterceptor {
  fun isApplicable(toolWindowId: String): Boolean

  /**
   * Returning true keeps [content] of that tool window from remote clients.
   */
  fun shouldSkipContent(toolWindowId: String, content: Content): Boolean

  companion object {
    val EP_NAME: ExtensionPointName<BackendToolWindowContentInterceptor> =
      ExtensionPointName.create("com.intellij.rdserver.toolWindowContentInterceptor")
  }
}
