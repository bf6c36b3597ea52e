// Stand-in for the IDE platform: a range highlighter with an id and forced attributes.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;

public interface RangeHighlighterEx extends RangeHighlighter, RangeMarkerEx {
  TextAttributes getForcedTextAttributes();

  /** Forces the look of the range, over what its key gives. */
  void setTextAttributes(TextAttributes textAttributes);

  /** Takes over the look of another highlighter. */
  void copyFrom(RangeHighlighterEx other);
}
