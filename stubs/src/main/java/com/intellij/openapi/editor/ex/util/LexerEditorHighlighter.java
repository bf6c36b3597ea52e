// Stand-in for the IDE platform: a highlighter that lexes the text with a syntax highlighter's lexer and styles each token as it says (without one, the text is one token with no styles).
package com.intellij.openapi.editor.ex.util;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import java.util.ArrayList;
import java.util.List;

public class LexerEditorHighlighter implements EditorHighlighter {
  private final SyntaxHighlighter highlighter;
  private CharSequence text = "";

  public LexerEditorHighlighter() { this(null, null); }

  /**
   * The scheme is ignored here; the IDE's highlighter takes token colours from it.
   */
  public LexerEditorHighlighter(SyntaxHighlighter highlighter, EditorColorsScheme scheme) { this.highlighter = highlighter; }

  @Override
  public void setText(CharSequence text) { this.text = text; }

  private record Token(int start, int end, TextAttributesKey[] keys) { }

  /**
   * Relexes all the text for each iterator, unlike the IDE, which keeps tokens and relexes only
   * edited parts.
   */
  private List<Token> tokens() {
    List<Token> tokens = new ArrayList<>();
    if (highlighter == null) {
      if (text.length() > 0) tokens.add(new Token(0, text.length(), new TextAttributesKey[0]));
      return tokens;
    }
    Lexer lexer = highlighter.getHighlightingLexer();
    for (lexer.start(text, 0, text.length(), 0); lexer.getTokenType() != null; lexer.advance()) {
      tokens.add(new Token(lexer.getTokenStart(), lexer.getTokenEnd(), highlighter.getTokenHighlights(lexer.getTokenType())));
    }
    return tokens;
  }

  /** Starts at the token that holds the offset. */
  @Override
  public HighlighterIterator createIterator(int startOffset) {
    List<Token> tokens = tokens();
    return new HighlighterIterator() {
      private int index = (int)tokens.stream().filter(t -> t.end() <= startOffset).count();

      @Override
      public int getStart() { return tokens.get(index).start(); }

      @Override
      public int getEnd() { return tokens.get(index).end(); }

      @Override
      public TextAttributesKey[] getTextAttributesKeys() { return tokens.get(index).keys(); }

      @Override
      public void advance() { index++; }

      @Override
      public boolean atEnd() { return index >= tokens.size(); }
    };
  }
}
