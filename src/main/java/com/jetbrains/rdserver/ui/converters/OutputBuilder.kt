/*
 * Flattens a terminal LinesBuffer into BeTerminalLine models, one per logical line, with each
 * styled text run turned into a BeTerminalLineEntry. Runs collect in entries until a line break is
 * due. Breaks from non-wrapped lines are only counted, and they are written out just before the
 * next non-empty run. Because of this, trailing blank lines produce no output. Call addLines for
 * each buffer, then build once to flush the last line.
 */
package com.jetbrains.rdserver.ui.converters

import com.jediterm.terminal.TerminalColor
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.model.LinesBuffer
import com.jediterm.terminal.model.TerminalLine
import com.jetbrains.codeWithMe.model.BeTerminalColor
import com.jetbrains.codeWithMe.model.BeTerminalEntryStyle
import com.jetbrains.codeWithMe.model.BeTerminalLine
import com.jetbrains.codeWithMe.model.BeTerminalLineEntry

internal class OutputBuilder {
  fun addLines(linesBuffer: LinesBuffer) {
    for (i in 0 until linesBuffer.lineCount) {
      addLine(linesBuffer.getLine(i))
    }
  }

  private val entries: MutableList<BeTerminalLineEntry> = mutableListOf()
  private val output: MutableList<BeTerminalLine> = mutableListOf()
  /**
   * Line breaks seen but not yet written. They are written only when later text arrives, so breaks
   * at the end of the buffer are dropped.
   */
  private var pendingNewLines: Int = 0

  private fun addLine(line: TerminalLine) {
    line.forEachEntry { entry ->
      if (entry.text.length > 0 && !entry.isNul) {
        addTextChunk(entry)
      }
    }

    // A wrapped line runs on into the next buffer line, so no break is counted and its runs join
    // the same output line.
    if (!line.isWrapped) {
      pendingNewLines++
    }
  }

  private fun addTextChunk(entry: TerminalLine.TextEntry) {
    if (entry.text.length > 0) {
      // Example: lines "a", "" and "b", none wrapped. Before "b", pending is 2. The first newLine
      // flushes [a] and the second adds an empty line, so the output is [a], [], [b].
      repeat(pendingNewLines) { newLine() }
      pendingNewLines = 0
      entries.add(createEntryModel(entry))
    }
  }

  private fun newLine() {
    // A break with collected runs closes that line. A break with none stands for a blank line.
    val flushed = flushEntriesIfNeeded()
    if (!flushed) {
      output.add(BeTerminalLine(listOf()))
    }
  }

  private fun createEntryModel(entry: TerminalLine.TextEntry): BeTerminalLineEntry {
    return BeTerminalLineEntry(
      text = entry.text.normalize(),
      style = BeTerminalEntryStyle(
        foreground = entry.style.foreground?.let { color -> createColorModel(color) },
        background = entry.style.background?.let { color -> createColorModel(color) },
        optionsMask = createOptionsMask(entry.style)
      )
    )
  }

  private fun createOptionsMask(style: TextStyle): Int {
    var mask = 0
    for (option in TextStyle.Option.entries) {
      if (style.hasOption(option)) {
        // Each option sets the bit at its enum ordinal, so the mask depends on the declaration
        // order of TextStyle.Option.
        mask = mask or (1 shl (option.ordinal))
      }
    }
    return mask
  }

  private fun createColorModel(color: TerminalColor): BeTerminalColor {
    // Indexed colours keep only their palette index, with r, g and b set to zero. Other colours
    // use index -1 and carry the RGB values.
    if (color.colorIndex >= 0) {
      return BeTerminalColor(
        colorIndex = color.colorIndex,
        r = 0,
        g = 0,
        b = 0
      )
    }

    val rgbColor = color.toColor()
    return BeTerminalColor(
      colorIndex = -1,
      r = rgbColor.red,
      g = rgbColor.green,
      b = rgbColor.blue
    )
  }

  private fun flushEntriesIfNeeded(): Boolean {
    if (entries.isEmpty()) return false

    output.add(BeTerminalLine(entries.toList()))
    entries.clear()
    return true
  }

  fun build(): List<BeTerminalLine> {
    flushEntriesIfNeeded()
    return output
  }
}
