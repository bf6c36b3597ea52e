// Stand-in for the IDE platform: decides which tool window tabs are synced to remote clients.
package com.intellij.ui.viewModel.extraction;

import com.intellij.openapi.client.ClientProjectSession;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Key;
import com.intellij.ui.content.Content;

/**
 * Declares an extension point, two Boolean keys and two queries about a content.
 */
public interface ToolWindowContentExtractor {
  ExtensionPointName<ToolWindowContentExtractor> EP_NAME =
    new ExtensionPointName<>("com.intellij.toolWindowContentExtractor", ToolWindowContentExtractor.class);

  Key<Boolean> SYNC_TAB_TO_REMOTE_CLIENTS = Key.create("SYNC_TAB_TO_REMOTE_CLIENTS");
  Key<Boolean> FILE_VISIBLE_FOR_REMOTE_CLIENTS = Key.create("FILE_VISIBLE_FOR_REMOTE_CLIENTS");

  boolean isApplicable(Content content, ClientProjectSession session);

  boolean syncContentToRemoteClient(Content content);
}
