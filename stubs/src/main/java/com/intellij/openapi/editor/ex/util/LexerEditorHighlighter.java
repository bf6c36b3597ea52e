// Stand-in for the IDE platform: a highlighter that lexes the whole text (the lexer here yields it as one token with no styles).
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;

public class LexerEditorHighlighter implements EditorHighlighter {
  private CharSequence text = "";

  public LexerEditorHighlighter() { }

  public LexerEditorHighlighter(SyntaxHighlighter highlighter, EditorColorsScheme scheme) { }

  @Override
  public void setText(CharSequence text) { this.text = text; }

  @Override
  public HighlighterIterator createIterator(int startOffset) {
    return new HighlighterIterator() {
      private boolean done = text.length() == 0;

      @Override
      public int getStart() { return 0; }

      @Override
      public int getEnd() { return text.length(); }

      @Override
      public TextAttributesKey[] getTextAttributesKeys() { return new TextAttributesKey[0]; }

      @Override
      public void advance() { done = true; }

      @Override
      public boolean atEnd() { return done; }
    };
  }
}
