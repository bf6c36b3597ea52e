// Stand-in for the IDE platform: the highlighters of a document or an editor.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface MarkupModel {
  Document getDocument();

  RangeHighlighter addRangeHighlighter(TextAttributesKey key, int startOffset, int endOffset, int layer, HighlighterTargetArea targetArea);

  void removeHighlighter(RangeHighlighter highlighter);

  RangeHighlighter[] getAllHighlighters();
}
