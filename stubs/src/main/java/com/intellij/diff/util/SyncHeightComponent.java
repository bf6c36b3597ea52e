// Stand-in for the IDE platform: diff panels whose parts keep the same height.
package com.intellij.diff.util;

import java.awt.BorderLayout;

public final class SyncHeightComponent {
  private SyncHeightComponent() { }

  /** Lays out one side of a diff; its parts take heights shared with the other side. */
  public static class SyncHeightLayout extends BorderLayout { }
}
