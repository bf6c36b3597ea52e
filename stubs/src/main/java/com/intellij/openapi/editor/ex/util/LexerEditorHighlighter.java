// Stand-in for the IDE platform: a highlighter that lexes the whole text (the lexer here yields it as one token, so it keeps the text only).
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.highlighter.EditorHighlighter;

public class LexerEditorHighlighter implements EditorHighlighter {
  private CharSequence text = "";

  @Override
  public void setText(CharSequence text) { this.text = text; }
}
