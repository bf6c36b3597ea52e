// Stand-in for the IDE platform: the fold regions of an editor.
package com.intellij.openapi.editor;

public interface FoldingModel {
  FoldRegion addFoldRegion(int startOffset, int endOffset, String placeholderText);

  FoldRegion[] getRegionsOverlappingWith(int startOffset, int endOffset);

  void runBatchFoldingOperation(Runnable operation);
}
