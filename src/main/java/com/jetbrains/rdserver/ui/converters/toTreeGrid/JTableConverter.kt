/*
 * Mirrors a Swing JTable as a tree grid. Columns come either from the column model or from a fixed
 * layout for the usages search table, and fillContent loads the rows into a shared root line. The
 * selection mode and header visibility are copied once. A table-model listener updates rows by
 * index, moves to each newly set model, and is attached and finally detached by the lifetime
 * bracket.
 */
package com.jetbrains.rdserver.ui.converters.toTreeGrid

import com.intellij.usageView.UsageViewBundle
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeColumnDefinition
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTreeConfiguration
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.BeTreeSelection
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.ChildOffsetSize
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import com.jetbrains.rdserver.ui.converters.utils.TreeGridConverterUtil

import java.util.Collections

import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.table.TableModel

import kotlin.collections.emptyList

class JTableConverter : RdConverter<JTable> {

  override fun convert(component: JTable, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // When the first cell holds the searching progress message, four Fit columns with empty
    // headers replace the column model. Otherwise, a column is Fill when its width is positive and
    // above its preferred width (for example, 200 against 75), and Fit in every other case.
    val columns = if (component.isShowUsagesTable()) {
      List (4) {BeColumnDefinition("", BeUnitSize(BeSizingType.Fit))}
    } else
    Collections.list(component.columnModel.columns).map { BeColumnDefinition(it.headerValue?.toString() ?: "", BeUnitSize((if (it.width > 0 && it.width > it.preferredWidth) BeSizingType.Fill else BeSizingType.Fit))) }
    val tableHeader = component.tableHeader
    val scrollPane = UIUtil.uiParents(component, false).filter(JScrollPane::class.java).first()
    val root = BeTreeGridLine(emptyList())
    // The header is shown only when the table header is visible and the table is the view of a
    // scroll pane that has a column header.
    val table : BeTreeGrid = BeTreeGrid(
      root,
      BeTreeConfiguration(columns,
                          if (component.selectionModel.selectionMode == ListSelectionModel.SINGLE_SELECTION) BeTreeSelection.Single else BeTreeSelection.Multi,
                          tableHeader != null && tableHeader.isVisible && scrollPane != null && scrollPane.columnHeader != null && scrollPane.viewport.view == component,
                          ChildOffsetSize.DEFAULT,
                          true, false, rowCount = component.rowCount))
    component.fillContent(root, lifetime, table, trackOptions)

    val tableModelListener = RdTableModelListener(table, component, lifetime) {
      TreeGridConverterUtil.loadRow(it, component, root, lifetime, trackOptions)
    }

    var listenedModel: TableModel? = null
    ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component,"model", trackOptions, lifetime) { newValue ->
      if (newValue is TableModel) {
        // The data listener moves to the new model.
        listenedModel?.removeTableModelListener(tableModelListener)
        listenedModel = newValue
        newValue.addTableModelListener(tableModelListener)
        // The clear and refill run later on the Swing event thread, after this property change has
        // been handled.
        SwingUtilities.invokeLater {
          root.children.clear()
          component.fillContent(root, lifetime, table, trackOptions)
        }
      }
    }

    lifetime.bracketIfAlive(  {
      listenedModel = component.model
      component.model.addTableModelListener(tableModelListener)
    }, {
      listenedModel?.removeTableModelListener(tableModelListener)
    })
    return table
  }

  private fun JTable.isShowUsagesTable() : Boolean {
      // Requires at least one row and one column, then compares the first cell's text with the
      // bundle's searching message.
      return model.rowCount > 0 && model.columnCount > 0 && this.model.getValueAt(0, 0).toString() == UsageViewBundle.message("progress.searching")
  }

  private fun JTable.fillContent(root: BeTreeGridLine, lifetime: Lifetime, table: BeTreeGrid, trackOptions: TrackOptions) {
    // The row count is read once, and rows are only appended, so callers must pass an empty or
    // freshly cleared root.
    val count = rowCount
    var i = 0
    while (i < count) {
      root.children.add(TreeGridConverterUtil.loadRow(i, this@fillContent, root, lifetime, trackOptions))
      i++
    }
  }
}
