// Stand-in for the IDE platform: a fold region drawn by its own renderer.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.GutterIconRenderer;

public interface CustomFoldRegion extends FoldRegion {
  CustomFoldRegionRenderer getRenderer();

  GutterIconRenderer getGutterIconRenderer();
}
