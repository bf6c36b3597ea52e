/*
 * Forces FALLBACK extraction for the tool windows in supportedToolWindows, and for "Find" and
 * "Build" only in sessions that are not the owner. "Debug" is excluded whenever the lux debugger
 * is in use.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

class FallbackToolWindowExtractorVetoer : ToolWindowViewModelExtractor {
  override fun isApplicable(toolWindowId: String, session: ClientProjectSession): Boolean {
    if (toolWindowId == "Debug" && BackendDebuggerHost.useLuxDebugger(session.appSession)) return false
    // && binds tighter than ||, so the owner check limits only the guest-only set.
    return toolWindowId in supportedToolWindows || !session.isOwner && toolWindowId in guestOnlyFallbackToolWindows
  }

  override fun getMode(): ToolWindowExtractorMode = ToolWindowExtractorMode.FALLBACK
}
