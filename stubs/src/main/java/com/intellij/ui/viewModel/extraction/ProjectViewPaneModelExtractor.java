// Stand-in for the IDE platform: chooses how a project view pane reaches a client.
package com.intellij.ui.viewModel.extraction;

import com.intellij.openapi.client.ClientProjectSession;
import com.intellij.openapi.extensions.ExtensionPointName;

public interface ProjectViewPaneModelExtractor {
  ExtensionPointName<ProjectViewPaneModelExtractor> EP_NAME =
    new ExtensionPointName<>("com.intellij.projectViewPaneModelExtractor", ProjectViewPaneModelExtractor.class);

  boolean isApplicable(String paneId, ClientProjectSession session);

  ProjectViewPaneExtractorMode getMode();
}
