// Stand-in for the IDE platform: chooses the extractor mode of a tool window for a client.
package com.intellij.ui.viewModel.extraction;

import com.intellij.openapi.client.ClientProjectSession;
import com.intellij.openapi.extensions.ExtensionPointName;

public interface ToolWindowViewModelExtractor {
  ExtensionPointName<ToolWindowViewModelExtractor> EP_NAME =
    new ExtensionPointName<>("com.intellij.toolWindowExtractor", ToolWindowViewModelExtractor.class);

  boolean isApplicable(String toolWindowId, ClientProjectSession session);

  ToolWindowExtractorMode getMode();
}
