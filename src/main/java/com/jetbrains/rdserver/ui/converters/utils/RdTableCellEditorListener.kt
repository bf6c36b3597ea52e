package com.jetbrains.rdserver.ui.converters.utils

import javax.swing.CellEditor
import javax.swing.JTable
import javax.swing.event.CellEditorListener
import javax.swing.event.ChangeEvent

/**
 * Commits the value of a cell edited from a client to the table, once, when the editing stops.
 */
internal class RdTableCellEditorListener(private val row: Int, private val col: Int, private val table: JTable) : CellEditorListener {
  override fun editingStopped(e: ChangeEvent) {
    val editor = e.source as CellEditor
    editor.removeCellEditorListener(this)
    table.setValueAt(editor.cellEditorValue, row, col)
  }

  override fun editingCanceled(e: ChangeEvent) {
    (e.source as CellEditor).removeCellEditorListener(this)
  }
}
