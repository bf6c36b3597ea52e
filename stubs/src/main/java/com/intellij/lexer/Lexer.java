// Stand-in for the IDE platform: splits a text into typed tokens, one after another.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;

public abstract class Lexer {
  /** Starts over on the part [startOffset, endOffset) of the buffer, in the given state. */
  public abstract void start(CharSequence buffer, int startOffset, int endOffset, int initialState);

  /** The type of the current token; null once past the last one. */
  public abstract IElementType getTokenType();

  public abstract int getTokenStart();

  public abstract int getTokenEnd();

  public abstract void advance();
}
