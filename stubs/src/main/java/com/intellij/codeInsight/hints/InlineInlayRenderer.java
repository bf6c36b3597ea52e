// Stand-in for the IDE platform: the renderer of inline inlay hints.
package com.intellij.codeInsight.hints;

import com.intellij.codeInsight.hints.presentation.InlayPresentation;

import java.util.List;

public class InlineInlayRenderer extends LinearOrderInlayRenderer<Object> {
  public InlineInlayRenderer(List<? extends InlayPresentation> presentations) { super(presentations); }
}
