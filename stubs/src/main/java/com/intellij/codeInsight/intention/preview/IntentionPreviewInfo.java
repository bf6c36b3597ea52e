// Stand-in for the IDE platform: the preview of what an intention would do.
package com.intellij.codeInsight.intention.preview;

public interface IntentionPreviewInfo {
  /** No preview. */
  IntentionPreviewInfo EMPTY = new IntentionPreviewInfo() {
    @Override
    public String toString() { return "EMPTY"; }
  };

  /** A preview given as HTML. */
  record Html(String content) implements IntentionPreviewInfo { }
}
