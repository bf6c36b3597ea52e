// Stand-in for the IDE platform: walks the tokens of an editor highlighter, with the styles of each.
package com.intellij.openapi.editor.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface HighlighterIterator {
  int getStart();

  int getEnd();

  TextAttributesKey[] getTextAttributesKeys();

  void advance();

  boolean atEnd();
}
