// Stand-in for the IDE platform: finds highlights and hyperlinks in a line of console text.
package com.intellij.execution.filters;

import com.intellij.openapi.editor.markup.TextAttributes;
import java.util.List;

public interface Filter {
  /** entireLength is the length of the whole text up to the end of this line, so offsets are in whole-text terms. Null for no match. */
  Result applyFilter(String line, int entireLength);

  class ResultItem {
    private final int highlightStartOffset;
    private final int highlightEndOffset;
    private final HyperlinkInfo hyperlinkInfo;
    private final TextAttributes highlightAttributes;
    private final TextAttributes followedHyperlinkAttributes;

    public ResultItem(int highlightStartOffset, int highlightEndOffset, HyperlinkInfo hyperlinkInfo,
                      TextAttributes highlightAttributes, TextAttributes followedHyperlinkAttributes) {
      this.highlightStartOffset = highlightStartOffset;
      this.highlightEndOffset = highlightEndOffset;
      this.hyperlinkInfo = hyperlinkInfo;
      this.highlightAttributes = highlightAttributes;
      this.followedHyperlinkAttributes = followedHyperlinkAttributes;
    }

    public int getHighlightStartOffset() { return highlightStartOffset; }

    public int getHighlightEndOffset() { return highlightEndOffset; }

    public HyperlinkInfo getHyperlinkInfo() { return hyperlinkInfo; }

    public TextAttributes getHighlightAttributes() { return highlightAttributes; }

    public TextAttributes getFollowedHyperlinkAttributes() { return followedHyperlinkAttributes; }
  }

  class Result {
    private final List<ResultItem> resultItems;

    public Result(List<ResultItem> resultItems) { this.resultItems = resultItems; }

    public List<ResultItem> getResultItems() { return resultItems; }
  }
}
