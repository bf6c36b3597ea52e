// Stand-in for the IDE platform: an inlay renderer that shows its presentations one after another.
package com.intellij.codeInsight.hints;

import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.codeInsight.hints.presentation.RecursivelyUpdatingRootPresentation;
import com.intellij.codeInsight.hints.presentation.SequencePresentation;

import java.util.ArrayList;
import java.util.List;

public abstract class LinearOrderInlayRenderer<Constraint> {
  private final List<InlayPresentation> presentations = new ArrayList<>();
  private final RecursivelyUpdatingRootPresentation cachedPresentation =
    new RecursivelyUpdatingRootPresentation(new SequencePresentation(List.of()));

  protected LinearOrderInlayRenderer(List<? extends InlayPresentation> presentations) {
    setPresentations(presentations);
  }

  /** Replaces what is shown; the root stays the same object and tells its listeners. */
  public void setPresentations(List<? extends InlayPresentation> presentations) {
    this.presentations.clear();
    this.presentations.addAll(presentations);
    cachedPresentation.setContent(new SequencePresentation(new ArrayList<>(this.presentations)));
  }

  public InlayPresentation getCachedPresentation() { return cachedPresentation; }
}
