// Stand-in for the IDE platform: how a project view pane reaches remote clients.
package com.intellij.ui.viewModel.extraction;

public enum ProjectViewPaneExtractorMode { BE_CONTROL, DIRECT_TRANSFER }
