// Stand-in for the IDE platform: makes editor highlighters.
package com.intellij.ide.highlighter;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;

public final class HighlighterFactory {
  private HighlighterFactory() { }

  public static EditorHighlighter createHighlighter(SyntaxHighlighter highlighter, EditorColorsScheme scheme) {
    return new LexerEditorHighlighter(highlighter, scheme);
  }
}
