// Stand-in for the IDE platform: a text range checked to be non-negative.
package com.intellij.openapi.util;

public class ProperTextRange extends TextRange {
  public ProperTextRange(int startOffset, int endOffset) {
    super(startOffset, endOffset);
    if (startOffset < 0) throw new IllegalArgumentException("Negative start offset: " + startOffset);
  }
}
