// Stand-in for the IDE platform: told when highlighters are added, removed or change.
package com.intellij.openapi.editor.impl.event;

import com.intellij.openapi.editor.ex.RangeHighlighterEx;
import java.util.EventListener;

public interface MarkupModelListener extends EventListener {
  default void afterAdded(RangeHighlighterEx highlighter) { }

  default void afterRemoved(RangeHighlighterEx highlighter) { }

  default void attributesChanged(RangeHighlighterEx highlighter, boolean renderersChanged, boolean fontStyleOrColorChanged) { }

  default void attributesChanged(RangeHighlighterEx highlighter, boolean renderersChanged, boolean fontStyleChanged, boolean foregroundColorChanged) {
    attributesChanged(highlighter, renderersChanged, fontStyleChanged || foregroundColorChanged);
  }
}
