// Stand-in for the IDE platform: colours an editor's text from its lexer.
package com.intellij.openapi.editor.highlighter;

public interface EditorHighlighter {
  void setText(CharSequence text);

  /** Starts at the token that holds [startOffset]. */
  HighlighterIterator createIterator(int startOffset);
}
