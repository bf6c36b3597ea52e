// Stand-in for the IDE platform: told when fold regions change.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.FoldRegion;

public interface FoldingListener {
  default void onFoldRegionStateChange(FoldRegion region) { }

  default void beforeFoldRegionRemoved(FoldRegion region) { }

  default void onFoldProcessingEnd() { }
}
