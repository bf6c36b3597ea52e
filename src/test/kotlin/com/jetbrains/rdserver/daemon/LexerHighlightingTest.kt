package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter
import com.intellij.openapi.editor.highlighter.HighlighterIterator
import com.jetbrains.codeWithMe.model.SyntaxHighlighterModel
import com.jetbrains.ide.model.highlighterRegistration.IdeaTextAttributesKey
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LexerHighlightingTest {
  /** A lexer that makes each run of letters a token with the word key, and anything else a token with no style. */
  private class WordHighlighter : LexerEditorHighlighter() {
    private var text: CharSequence = ""

    override fun setText(text: CharSequence) { this.text = text.toString() }

    override fun createIterator(startOffset: Int): HighlighterIterator = object : HighlighterIterator {
      private val tokens = Regex("[a-z]+|[^a-z]+").findAll(text).map { it.range }.toList()
      private var index = tokens.indexOfFirst { startOffset in it }.let { if (it < 0) tokens.size else it }
      override fun getStart() = tokens[index].first
      override fun getEnd() = tokens[index].last + 1
      override fun getTextAttributesKeys(): Array<TextAttributesKey> =
        if (text[tokens[index].first].isLetter()) arrayOf(WORD) else emptyArray()
      override fun advance() { index++ }
      override fun atEnd() = index >= tokens.size
    }
  }

  private fun ClientMarkup.words(): Set<Pair<Int, Int>> =
    models<SyntaxHighlighterModel>().filter { it.keys == listOf(IdeaTextAttributesKey(null, "LEXER_TEST_WORD")) }
      .map { it.startOffset to it.endOffset }.toSet()

  @Test
  fun `the lexer's tokens in the client's editor reach its markup as syntax highlighters, and follow the host's edits`() {
    val client = ClientEditor.open("Lexed.txt")
    TestHost.onEdt { (client.editor as EditorEx).setHighlighter(WordHighlighter()) }
    waitFor("the lexed word") { client.markup.words().takeIf { it == setOf(0 to 5) } }

    TestHost.onEdt { client.document.document.insertString(5, " big world") }
    assertEquals(setOf(0 to 5, 6 to 9, 10 to 15), waitFor("the new words") { client.markup.words().takeIf { it.size == 3 } })
  }

  companion object {
    private val WORD = TextAttributesKey.createTextAttributesKey("LEXER_TEST_WORD")
  }
}
