// Stand-in for the IDE platform: a range of a document that moves with its edits.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;

import com.intellij.openapi.util.UserDataHolder;

public interface RangeMarker extends UserDataHolder {
  Document getDocument();

  int getStartOffset();

  int getEndOffset();

  default TextRange getTextRange() { return new TextRange(getStartOffset(), getEndOffset()); }

  boolean isValid();

  boolean isGreedyToLeft();

  boolean isGreedyToRight();

  void dispose();
}
