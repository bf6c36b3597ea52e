// Stand-in for the IDE platform: a tool window's extractor mode declared in plugin.xml.
package com.intellij.ui.viewModel.extraction;

import com.intellij.openapi.extensions.ExtensionPointName;

public final class ToolWindowExtractorEP {
  public static final ExtensionPointName<ToolWindowExtractorEP> EP_NAME =
    new ExtensionPointName<>("com.intellij.toolWindowExtractorMode", ToolWindowExtractorEP.class);

  public String id;
  private String mode;

  public ToolWindowExtractorMode getMode() { return ToolWindowExtractorMode.valueOf(mode); }
}
