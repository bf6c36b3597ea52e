// Stand-in for the IDE platform: a highlighted range of a colour settings page's demo text.
package com.intellij.application.options.colors.highlighting;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public class HighlightData {
  private final int startOffset;
  private final int endOffset;
  private final TextAttributesKey highlightKey;

  public HighlightData(int startOffset, int endOffset, TextAttributesKey highlightKey) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.highlightKey = highlightKey;
  }

  public int getStartOffset() { return startOffset; }

  public int getEndOffset() { return endOffset; }

  public TextAttributesKey getHighlightKey() { return highlightKey; }
}
