package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.MarkupIterator
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.highlighter.EditorHighlighter

/**
 * Walks syntax ranges in order of their start offsets; [current] and the range accessors are valid until [atEnd].
 */
interface THighlighterIterator<out T> {
  val start: Int
  val end: Int
  val current: T
  val textAttributesKeys: Array<TextAttributesKey>?

  fun atEnd(): Boolean
  /**
   * Call only while not atEnd: the empty and lexer iterators throw NoSuchElementException
   * otherwise.
   */
  fun advance()
  /**
   * Call once done, even at the end; only the markup iterator has anything to release.
   */
  fun dispose()
}

/** A lexer token: its range and the keys it is coloured with. */
class SyntaxToken(val startOffset: Int, val endOffset: Int, val textAttributesKeys: Array<TextAttributesKey>)

/**
 * For ranges with nothing to colour: it is at the end from the start, and every accessor throws.
 */
class EmptySyntaxIterator : THighlighterIterator<Nothing> {
  override val start: Int get() = throw NoSuchElementException()
  override val end: Int get() = throw NoSuchElementException()
  override val current: Nothing get() = throw NoSuchElementException()
  override val textAttributesKeys: Array<TextAttributesKey>? get() = throw NoSuchElementException()
  override fun atEnd(): Boolean = true
  override fun advance() = throw NoSuchElementException()
  override fun dispose() {}
}

/**
 * The highlighters of a markup iterator, with the lexer keys stored on them.
 */
class MarkupBasedSyntaxIterator(private val iterator: MarkupIterator<RangeHighlighterEx>) : THighlighterIterator<RangeHighlighterEx> {
  override val current: RangeHighlighterEx get() = iterator.peek() ?: throw NoSuchElementException()
  override val start: Int get() = current.startOffset
  override val end: Int get() = current.endOffset
  override val textAttributesKeys: Array<TextAttributesKey>? get() = current.textAttributesKeys
  override fun atEnd(): Boolean = !iterator.hasNext()
  override fun advance() { iterator.next() }
  override fun dispose() = iterator.dispose()
}

/**
 * The tokens of an editor highlighter that overlap [startOffset, endOffset); tokens without keys are skipped, so every
 * token yielded has at least one key.
 */
class LexerBasedSyntaxIterator(highlighter: EditorHighlighter, startOffset: Int, private val endOffset: Int) : THighlighterIterator<SyntaxToken> {
  /**
   * The first token may begin before startOffset, since it is the one that overlaps it.
   */
  private val iterator = highlighter.createIterator(startOffset)
  private var token: SyntaxToken? = null

  init {
    seek()
  }

  /**
   * Leaves token on the first token with keys that starts before endOffset, or null at the end.
   * With tokens 0-3 (no keys) and 3-8 (keys) and endOffset 5, token is 3-8.
   */
  private fun seek() {
    token = null
    // A token starting at endOffset or later is outside the range, even if it has keys.
    while (!iterator.atEnd() && iterator.start < endOffset) {
      val keys = iterator.textAttributesKeys
      if (keys.isNotEmpty()) {
        token = SyntaxToken(iterator.start, iterator.end, keys)
        return
      }
      iterator.advance()
    }
  }

  override val current: SyntaxToken get() = token ?: throw NoSuchElementException()
  override val start: Int get() = current.startOffset
  override val end: Int get() = current.endOffset
  override val textAttributesKeys: Array<TextAttributesKey> get() = current.textAttributesKeys
  override fun atEnd(): Boolean = token == null
  override fun advance() {
    // Checked first, so the lexer iterator is never moved past the end.
    if (token == null) throw NoSuchElementException()
    iterator.advance()
    seek()
  }
  override fun dispose() {}
}
