package com.jetbrains.rdserver.ui.converters.toTreeGrid

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import javax.swing.JTable
import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener

internal val LOG = logger<BeJTree>()

/**
 * Keeps the grid's lines in step with the table's rows. A line acts on the row number it was loaded
 * with, so an inserted or deleted row loads the lines from it down again; updated rows are loaded
 * again ([loadRow] gives the line of a row), and a change of the whole table or its structure
 * reloads every line.
 */
internal class RdTableModelListener(
  private val table: BeTreeGrid,
  private val component: JTable,
  private val lifetime: Lifetime,
  private val loadRow: (Int) -> BeTreeGridLine,
) : TableModelListener {
  override fun tableChanged(e: TableModelEvent) {
    // Events that arrive after the lifetime has ended are ignored.
    if (lifetime.isNotAlive) return
    val lines = table.fakeRoot.children
    val rows = component.model.rowCount
    // These cases reload every line: HEADER_ROW (the structure changed), lastRow Int.MAX_VALUE
    // (all rows changed), or a non-delete range reaching past the current row count.
    if (e.firstRow == TableModelEvent.HEADER_ROW || e.lastRow == Int.MAX_VALUE || e.lastRow >= rows && e.type != TableModelEvent.DELETE) {
      lines.clear()
      for (row in 0 until rows) lines.add(loadRow(row))
      return
    }
    when (e.type) {
      TableModelEvent.INSERT, TableModelEvent.DELETE -> {
        while (lines.size > e.firstRow) lines.removeAt(lines.size - 1)
        for (row in e.firstRow until rows) lines.add(loadRow(row))
      }
      else -> for (row in e.firstRow..e.lastRow) if (row < lines.size) lines[row] = loadRow(row)
    }
  }
}
