/*
 * Selects lexer markup: incremental over an optional visible range, full, or disabled.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.util.ProperTextRange

sealed class LexerMarkupMode {
    class Incremental(val visibleRange: ProperTextRange?) : LexerMarkupMode()
    object Full : LexerMarkupMode()
    object Disabled : LexerMarkupMode()
}
