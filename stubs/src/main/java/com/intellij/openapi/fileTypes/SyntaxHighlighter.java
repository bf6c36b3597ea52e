// Stand-in for the IDE platform: the lexer-based highlighting of a language: its lexer and the styles of each token type.
package com.intellij.openapi.fileTypes;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;

public interface SyntaxHighlighter {
  Lexer getHighlightingLexer();

  TextAttributesKey[] getTokenHighlights(IElementType tokenType);
}
