/*
 * For the Run tool window only, decides which content tabs are withheld from remote clients. The
 * decision uses SYNC_TAB_TO_REMOTE_CLIENTS flags on the tab or on its process handler. The class
 * is deprecated, and every skip check logs an error.
 */
package com.jetbrains.rdserver.execution.configurations

import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.ui.content.Content
import com.intellij.ui.viewModel.extraction.ToolWindowContentExtractor
import com.jetbrains.rdserver.toolWindow.BackendToolWindowContentInterceptor
import org.jetbrains.annotations.ApiStatus

@ApiStatus.ScheduledForRemoval
@Deprecated("Will be removed after migration of Run subsystem")
class BackendRunContentInterceptor : BackendToolWindowContentInterceptor {
  companion object {
    private val logger = logger<BackendRunContentInterceptor>()
  }

  override fun isApplicable(toolWindowId: String): Boolean {
    return ToolWindowId.RUN == toolWindowId
  }

  override fun shouldSkipContent(toolWindowId: String, content: Content): Boolean {
    logger.error("This method should not be used [run-subsystem-migration]")

    // A tab flagged for syncing is kept whatever its process handler says.
    if (content.getUserData(ToolWindowContentExtractor.SYNC_TAB_TO_REMOTE_CLIENTS) == true) {
      return false
    }

    // Tabs without a run descriptor or process handler are kept.
    val descriptor = content.getUserData(RunContentDescriptor.DESCRIPTOR_KEY) ?: return false
    val descriptorHandler = descriptor.processHandler ?: return false
    // Otherwise the tab is skipped unless the handler's flag is exactly true; a null flag and a
    // false flag both mean skip.
    return descriptorHandler.getUserData(ToolWindowContentExtractor.SYNC_TAB_TO_REMOTE_CLIENTS) != true
  }
}
