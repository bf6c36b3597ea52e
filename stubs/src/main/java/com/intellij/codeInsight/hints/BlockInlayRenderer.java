// Stand-in for the IDE platform: the renderer of inlay hints shown above or below a line.
package com.intellij.codeInsight.hints;

import com.intellij.codeInsight.hints.presentation.InlayPresentation;

import java.util.List;

public class BlockInlayRenderer extends LinearOrderInlayRenderer<Object> {
  public BlockInlayRenderer(List<? extends InlayPresentation> presentations) { super(presentations); }
}
