package com.jetbrains.rdserver.ui.converters.utils

import javax.swing.CellEditor
import javax.swing.JTable
import javax.swing.event.CellEditorListener
import javax.swing.event.ChangeEvent

/**
 * Commits the value of a cell edited from a client to the table, once, when the editing stops; an
 * unchanged value (a cell's model taking its first value) is no edit and leaves the table as it is.
 */
internal class RdTableCellEditorListener(private val row: Int, private val col: Int, private val table: JTable) : CellEditorListener {
  override fun editingStopped(e: ChangeEvent) {
    val editor = e.source as CellEditor
    // Removed first, so the listener acts only once per edit.
    editor.removeCellEditorListener(this)
    // Values are compared with equals; an equal value skips setValueAt, so no table model event
    // fires.
    if (editor.cellEditorValue != table.getValueAt(row, col)) table.setValueAt(editor.cellEditorValue, row, col)
  }

  override fun editingCanceled(e: ChangeEvent) {
    (e.source as CellEditor).removeCellEditorListener(this)
  }
}
