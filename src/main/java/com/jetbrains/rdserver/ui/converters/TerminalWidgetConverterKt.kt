/*
 * Captures a JediTerm widget's cursor position, scrollback history and visible screen lines into a
 * BeTerminalScreenState. It reads the text buffer while holding its lock, so the lines and cursor
 * come from one consistent state.
 */
@file:JvmName("TerminalWidgetConverterKt")

package com.jetbrains.rdserver.ui.converters

import com.jediterm.terminal.model.CharBuffer
import com.jediterm.terminal.model.TerminalTextBuffer
import com.jediterm.terminal.ui.JediTermWidget
import com.jetbrains.codeWithMe.model.BeTerminalLine
import com.jetbrains.codeWithMe.model.BeTerminalScreenState

fun JediTermWidget.createScreenStateModel(): BeTerminalScreenState {
  val textBuffer = terminalTextBuffer
  textBuffer.lock()
  try {
    val (history, screen) = textBuffer.scrapeOutput()
    return BeTerminalScreenState(terminal.cursorX, terminal.cursorY, history, screen)
  } finally {
    textBuffer.unlock()
  }
}

private fun TerminalTextBuffer.scrapeOutput(): Pair<List<BeTerminalLine>?, List<BeTerminalLine>> {
  lock()
  try {
    val history = when {
        // While the alternate buffer is active, history is reported as null instead of the
        // scrollback.
        isUsingAlternateBuffer -> null
        else -> {
          OutputBuilder().apply { addLines(historyBuffer) }.build()
        }
    }

    OutputBuilder().apply { addLines(screenBuffer) }.build().let {
        return history to it
    }
  } finally {
    unlock()
  }
}

internal fun CharBuffer.normalize(): String {
  // Filler characters are removed so only real text remains; a string without them is returned as
  // is.
  val unpacked = toString()
  // Strip the '\uE000' filler characters
  if (unpacked.contains('\uE000')) {
    return unpacked.filter { it != '\uE000' }
  }
  return unpacked
}
