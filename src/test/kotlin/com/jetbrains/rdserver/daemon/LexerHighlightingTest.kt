/*
 * Installs, on the host, an editor highlighter for the client's editor that is built from a small
 * lexer. It then checks that the lexer's word tokens reach the client's markup as syntax
 * highlighter models with the word key. This is checked first for the initial text and again after
 * the host inserts more words. The lexer finds all tokens at start and then walks them by index.
 * words() reduces the client markup to the offset pairs of the highlighters whose keys are exactly
 * the word key.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.ide.highlighter.HighlighterFactory
import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.psi.tree.IElementType
import com.jetbrains.codeWithMe.model.SyntaxHighlighterModel
import com.jetbrains.ide.model.highlighterRegistration.IdeaTextAttributesKey
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LexerHighlightingTest {
  /** A language whose lexer makes each run of letters a word token, styled with the word key, and anything else a token with no style. */
  private object Words : SyntaxHighlighter {
    /**
     * The token types are compared by identity in getTokenHighlights, so each must be created once
     * per object.
     */
    private val WORD_TOKEN = IElementType("WORD")
    private val OTHER = IElementType("OTHER")

    override fun getHighlightingLexer(): Lexer = object : Lexer() {
      private var tokens = emptyList<MatchResult>()
      private var index = 0

      override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        // The buffer is cut at endOffset but not at startOffset, and findAll begins at
        // startOffset, so match ranges are absolute buffer offsets. The two alternatives cover
        // every character, so tokens are contiguous.
        tokens = Regex("[a-z]+|[^a-z]+").findAll(buffer.subSequence(0, endOffset), startOffset).toList()
        // start resets the cursor, so restarting the lexer walks the new token list from its first
        // token.
        index = 0
      }

      // Past the last token, getOrNull gives null, and a null token type ends the lexer. A token
      // counts as a word when its first character is a letter.
      override fun getTokenType() = tokens.getOrNull(index)?.let { if (it.value[0].isLetter()) WORD_TOKEN else OTHER }
      override fun getTokenStart() = tokens[index].range.first
      // IntRange.last is inclusive, so the exclusive end is last + 1, e.g. a match over 0..4 ends
      // at 5.
      override fun getTokenEnd() = tokens[index].range.last + 1
      override fun advance() { index++ }
    }

    /**
     * Tokens other than words get no keys, so they produce no highlighters with the word key.
     */
    override fun getTokenHighlights(tokenType: IElementType): Array<TextAttributesKey> = if (tokenType == WORD_TOKEN) arrayOf(WORD) else emptyArray()
  }

  /**
   * Only highlighters whose keys equal the single word key model are kept, and the set drops
   * duplicate ranges.
   */
  private fun ClientMarkup.words(): Set<Pair<Int, Int>> =
    models<SyntaxHighlighterModel>().filter { it.keys == listOf(IdeaTextAttributesKey(null, "LEXER_TEST_WORD")) }
      .map { it.startOffset to it.endOffset }.toSet()

  @Test
  fun `the lexer's tokens in the client's editor reach its markup as syntax highlighters, and follow the host's edits`() {
    val client = ClientEditor.open("Lexed.txt")
    // The highlighter is replaced on the EDT, and the client only sees its tokens once the markup
    // has been synchronised, hence the wait below.
    TestHost.onEdt { (client.editor as EditorEx).setHighlighter(HighlighterFactory.createHighlighter(Words, EditorColorsManager.getInstance().globalScheme)) }
    // The initial text must yield exactly one word, over 0..5.
    waitFor("the lexed word") { client.markup.words().takeIf { it == setOf(0 to 5) } }

    TestHost.onEdt { client.document.document.insertString(5, " big world") }
    // Inserting " big world" at offset 5 gives the tokens word 0..5, space 5..6, "big" 6..9, space
    // 9..10 and "world" 10..15, so three words. The wait stops at size 3, and the assertion then
    // checks the exact offsets.
    assertEquals(setOf(0 to 5, 6 to 9, 10 to 15), waitFor("the new words") { client.markup.words().takeIf { it.size == 3 } })
  }

  companion object {
    /**
     * The key is created once, and its external name is the one that words() matches on the
     * client.
     */
    private val WORD = TextAttributesKey.createTextAttributesKey("LEXER_TEST_WORD")
  }
}
