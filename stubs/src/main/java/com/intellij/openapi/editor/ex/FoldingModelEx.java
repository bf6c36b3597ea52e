// Stand-in for the IDE platform: a folding model with listeners and custom regions.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.CustomFoldRegion;
import com.intellij.openapi.editor.CustomFoldRegionRenderer;
import com.intellij.openapi.editor.FoldingModel;

public interface FoldingModelEx extends FoldingModel {
  void addListener(FoldingListener listener, Disposable parentDisposable);

  /** Folds the lines into a region drawn by the renderer; null where it would cross another region. */
  CustomFoldRegion addCustomLinesFolding(int startLine, int endLine, CustomFoldRegionRenderer renderer);
}
