// Stand-in for the IDE platform: a filter that also runs once over the whole document, in the background.
package com.intellij.execution.filters;

import com.intellij.openapi.editor.Document;
import java.util.List;
import java.util.function.Consumer;

public interface FilterMixin {
  boolean shouldRunHeavy();

  void applyHeavyFilter(Document copiedFragment, int startOffset, int startLineNumber, Consumer<? super AdditionalHighlight> consumer);

  class AdditionalHighlight extends Filter.Result {
    public AdditionalHighlight(List<Filter.ResultItem> resultItems) { super(resultItems); }
  }
}
