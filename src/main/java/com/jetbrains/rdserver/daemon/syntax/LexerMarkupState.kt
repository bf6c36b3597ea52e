/*
 * Holds the lexer markup mode, starting as Full, and derives the range for incremental
 * highlighting. It widens the client's visible range by 50 visual lines each way. If the widened
 * range is larger than the registry chunk limit, it falls back to the raw range.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.util.ProperTextRange
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdserver.editors.RemoteEditorData

internal class LexerMarkupState(private val remoteEditorData: RemoteEditorData?) {
    var mode: LexerMarkupMode = LexerMarkupMode.Full

    fun currentVisibleRange(editor: Editor): ProperTextRange? { // null if it is unknown or too big
        val visibleRange = remoteEditorData?.visibleRange?.valueOrNull ?: return null

        // The registry key falls back to 100_000 characters when not set.
        val maxChunk = Registry.intValue("rdct.use.incremental.lexer.max.chunk.length", 100_000)
        if (visibleRange.length > maxChunk) {
            logger<MarkupBasedLexerHighlighting>().debug { "Visible range is too big: $visibleRange" }
            return null
        }

        val startLine = editor.offsetToVisualPosition(visibleRange.startOffset).line
        val endLine = editor.offsetToVisualPosition(visibleRange.endOffset).line
        val lines = 50
        // The start line is clamped at 0 so widening near the document top stays valid.
        val start = editor.visualPositionToOffset(VisualPosition((startLine - lines).coerceAtLeast(0), 0))
        val end = editor.visualPositionToOffset(VisualPosition(endLine + lines, 0))
        val realVisibleRange = ProperTextRange(start, end)
        // Example: with a 1,000-character visible range that widens to 120,000 and the default
        // limit, the raw 1,000-character range is returned.
        return if (realVisibleRange.length <= maxChunk) realVisibleRange else visibleRange
    }
}
