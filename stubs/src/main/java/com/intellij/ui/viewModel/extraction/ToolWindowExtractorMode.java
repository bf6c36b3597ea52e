// Stand-in for the IDE platform: how a tool window reaches remote clients (shared, per client, projected, ...).
package com.intellij.ui.viewModel.extraction;

public enum ToolWindowExtractorMode {
  DISABLE, FALLBACK, MIRROR, PROJECTOR_STEALING, UNSUPPORTED, PER_CLIENT, PROJECTOR_INSTANCING;

  /** Clients see the host's own tool window. */
  public boolean isMirrorLike() { return this == MIRROR || this == PROJECTOR_STEALING; }

  /** Each client gets a tool window instance of its own. */
  public boolean isPerClientLike() { return this == PER_CLIENT || this == PROJECTOR_INSTANCING; }

  /** The tool window is shown on the client as a projected picture. */
  public boolean isProjected() { return this == PROJECTOR_STEALING || this == PROJECTOR_INSTANCING; }

  public boolean isUnsupported() { return this == UNSUPPORTED; }
}
