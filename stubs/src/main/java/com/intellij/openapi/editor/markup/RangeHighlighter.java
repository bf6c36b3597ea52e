// Stand-in for the IDE platform: a highlighted range of a document.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface RangeHighlighter extends RangeMarker {
  int getLayer();

  HighlighterTargetArea getTargetArea();

  TextAttributesKey getTextAttributesKey();

  LineMarkerRenderer getLineMarkerRenderer();

  GutterIconRenderer getGutterIconRenderer();

  Object getErrorStripeTooltip();

  boolean isThinErrorStripeMark();

  void setLineMarkerRenderer(LineMarkerRenderer renderer);

  void setGutterIconRenderer(GutterIconRenderer renderer);

  void setErrorStripeTooltip(Object tooltipObject);
}
