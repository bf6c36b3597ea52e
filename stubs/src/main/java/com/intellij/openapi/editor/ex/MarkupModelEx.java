// Stand-in for the IDE platform: a markup model with listeners and range queries.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.impl.event.MarkupModelListener;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import java.util.function.Consumer;
import java.util.function.Predicate;

public interface MarkupModelEx extends MarkupModel {
  void addMarkupModelListener(Disposable parentDisposable, MarkupModelListener listener);

  RangeHighlighterEx addRangeHighlighterAndChangeAttributes(TextAttributesKey key, int startOffset, int endOffset, int layer,
                                                           HighlighterTargetArea targetArea, boolean isPersistent,
                                                           Consumer<? super RangeHighlighterEx> changeAttributesAction);

  boolean processRangeHighlightersOverlappingWith(int start, int end, Predicate<? super RangeHighlighterEx> processor);

  MarkupIterator<RangeHighlighterEx> overlappingIterator(int startOffset, int endOffset);
}
