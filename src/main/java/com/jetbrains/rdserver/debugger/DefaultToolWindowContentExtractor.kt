/*
 * Decides remote syncing of tool window content from the SYNC_TAB_TO_REMOTE_CLIENTS user data on
 * each content.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.ui.content.Content
import com.intellij.ui.viewModel.extraction.ToolWindowContentExtractor
import com.intellij.ui.viewModel.extraction.ToolWindowContentExtractor.SYNC_TAB_TO_REMOTE_CLIENTS

class DefaultToolWindowContentExtractor : ToolWindowContentExtractor {

  /**
   * Any value set under the key counts, including false.
   */
  override fun isApplicable(content: Content, session: ClientProjectSession): Boolean = content.getUserData(SYNC_TAB_TO_REMOTE_CLIENTS) != null

  /**
   * Only an explicit true syncs; false keeps the extractor applicable but leaves the tab unsynced.
   */
  override fun syncContentToRemoteClient(content: Content): Boolean = content.getUserData(SYNC_TAB_TO_REMOTE_CLIENTS) == true

}
