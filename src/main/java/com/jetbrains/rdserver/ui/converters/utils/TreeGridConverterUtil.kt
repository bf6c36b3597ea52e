/*
 * Turns rows of Swing tables and lists into BeTreeGridLine models and keeps each line's selection
 * tied to the Swing component. For a table, each column's cell is converted from its editor or
 * renderer component, and the non-null results make up one line. For a list, the single renderer
 * component becomes the line, and the row's data is attached as an extension. Both paths end in
 * subscribeRow, so a line's signal marks it selected when Swing already has it selected, then
 * sends a synthetic double click. A selection model's mode maps to single or multi tree selection.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeWithMe.ClientId
import com.intellij.ui.ExpandedItemListCellRendererWrapper
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.BeTreeSelection
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.ui.bedsl.dsl.withColor
import com.jetbrains.rd.ui.bedsl.extensions.ignoreOnReentrancy
import com.jetbrains.rd.ui.bedsl.extensions.UpdateFlag
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

import java.awt.Component

import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable
import javax.swing.ListSelectionModel

object TreeGridConverterUtil {
    /**
     * root must list its lines in table-row order, because the selection handler built in
     * getBeTreeGridLine indexes root.children by table row.
     */
    internal fun loadRow(row: Int,
                         component: JTable,
                         root: BeTreeGridLine,
                         lifetime: Lifetime,
                         treeGridTrackOptions: TrackOptions,
                         customConvert: ((Component, Any, Int)->BeControl?)? = null
    ): BeTreeGridLine {
        val controls = (0 until component.columnCount).map { col ->
            val data: Any? = component.getValueAt(row, col)

            // Editable cells are converted from their editor component, the rest from the renderer
            val editorComponent = if (component.isCellEditable(row, col)) {
                component.getCellEditor(row, col)
                    .getTableCellEditorComponent(component, data, false, row, col)
            } else {
                null
            }

            val cell: BeControl? = if (editorComponent != null) {
                // childReloader reads the current value and editor component again, so a reload
                // picks up edits. The listener is added before stopCellEditing so it already
                // receives the stop event that this call triggers.
                editorComponent.toBeModel(TrackOptions(
                        treeGridTrackOptions.session, isShowAsTrailer = true, childReloader = {
                        val componentData = component.getValueAt(row, col)
                        component.getCellEditor(row, col)
                            .getTableCellEditorComponent(component, componentData, false, row, col)
                    }, recreateChildForChangedParent = {
                        component.getCellEditor(row, col)
                            .run {
                                addCellEditorListener(RdTableCellEditorListener(row, col, component))
                                stopCellEditing()
                            }
                    }
                ), lifetime)
            } else run {
                val cellComponent =
                    component.getCellRenderer(row, col).getTableCellRendererComponent(component, data, false, true, row, col)
                // A custom converter wins when it returns non-null; otherwise the renderer
                // component goes through the default conversion. Both paths assume a non-null
                // renderer component; the custom one is skipped for null cell data.
                data?.let { customConvert?.invoke(cellComponent!!, it, col) }
                    ?: cellComponent!!.convertCellComponent(treeGridTrackOptions, lifetime, component)
            }

            cell
        }
        return getBeTreeGridLine(controls, lifetime, root, component, row)
    }

    private fun Component.convertCellComponent(
        treeGridTrackOptions: TrackOptions,
        lifetime: Lifetime,
        component: JComponent
    ): BeControl {
        // Unpacks conversionSettings by position: the first component is isShared, the second is
        // parentId.
        val (isShared, parentId) = treeGridTrackOptions.conversionSettings
        val trackOptions = TrackOptions(
            treeGridTrackOptions.session,
            false,
            isShowAsTrailer = false,
            isShared = isShared,
            parentId = parentId,
            conversionContext = treeGridTrackOptions.conversionSettings.conversionContext
        )
        val descendantControl = toBeModel(trackOptions, lifetime, BeConversionContext.TREE_GRID)
        // The renderer is called with isSelected false, so only a background the renderer set
        // itself is kept. It must be opaque and differ from both the host's background and the
        // selection colour. For example, a white table with an opaque yellow cell sends yellow; a
        // transparent cell sends no colour.
        return if (background != component.background && isBackgroundSet && background != UIUtil.getListSelectionBackground(true) && isOpaque) {
            descendantControl.withColor(background)
        } else descendantControl
    }

    private fun getBeTreeGridLine(
        controls: List<BeControl?>,
        lifetime: Lifetime,
        root: BeTreeGridLine,
        component: JTable,
        row: Int
    ): BeTreeGridLine {
        // Columns whose conversion yielded null are dropped, so a line can hold fewer controls
        // than the table has columns.
        val rowModel = BeTreeGridLine(controls.filterNotNull())
        // This runs only when a line becomes selected. Changes made on this side, such as the one
        // in subscribeRow, return early so they are not pushed back into the table. Rows set to
        // false remotely are removed only when some line later turns true.
        rowModel.isSelected.whenTrue(lifetime) {
            @Suppress("UNCHECKED_CAST")
            if ((rowModel.isSelected as RdProperty<Boolean>).isLocalChange) return@whenTrue
            // Every loaded line of the root is checked, not just this one, and only rows whose state
            // differs from the table's are added or removed, which avoids redundant selection events.
            root.children.forEachIndexed { i, it ->
                if (it.isSelected.value && !component.isRowSelected(i)) {
                    component.addRowSelectionInterval(i, i)
                } else if (!it.isSelected.value && component.isRowSelected(i)) {
                    component.removeRowSelectionInterval(i, i)
                }
            }
        }

        subscribeRow(rowModel, lifetime, component, component.selectionModel, row)
        return rowModel
    }

    private fun subscribeRow(
        rowModel: BeTreeGridLine,
        lifetime: Lifetime,
        component: JComponent,
        selectionModel: ListSelectionModel,
        row: Int
    ) {
        rowModel.signal.advise(lifetime) {
            // The value is set locally, which is why the whenTrue handler in getBeTreeGridLine
            // returns early for it.
            if (selectionModel.isSelectedIndex(row)) rowModel.isSelected.set(true)
            ComponentConverterUtil.sendSyntheticClick(component, 2, null)
        }
    }

    /**
     * The key is stored with a "BeUtil." prefix, so readers must look up "BeUtil." plus this
     * value.
     */
    const val LIST_ROW_DATA = "JListConverter.ListRowData"

    internal fun loadRow(
        row: Int,
        component: JList<Any>,
        selectionUpdate: UpdateFlag,
        treeGridTrackOptions: TrackOptions,
        lifetime: Lifetime
    ) = ClientId.withClientId(treeGridTrackOptions.session.clientId) {
        val data: Any? = component.model.getElementAt(row)

        @Suppress("DEPRECATION")
        val renderer = (component.cellRenderer as? ExpandedItemListCellRendererWrapper<*>)?.wrappee ?: component.cellRenderer
        val cellComponent = renderer.getListCellRendererComponent(component, data, row, false, true)

        val rowModel = BeTreeGridLine(
            listOf(
                cellComponent!!.convertCellComponent(treeGridTrackOptions, lifetime, component)
            )
        )
        if (data != null) {
            // Null data gets no extension. getOrCreateExtension keeps a value that is already
            // stored.
            rowModel.getOrCreateExtension("BeUtil.$LIST_ROW_DATA", Any::class) { data }
        }
        // contains uses equals, so when the list holds equal elements, every one of them starts
        // selected if any of them is selected.
        rowModel.isSelected.set(component.selectedValuesList.contains(data))
        rowModel.isSelected.advise(lifetime) {
            // Only a change to true reaches the list; deselection is ignored. The flag skips
            // updates that happen while selectionUpdate is already in progress.
            selectionUpdate.ignoreOnReentrancy {
                if (it) component.setSelectedValue(data, false)
            }
        }

        subscribeRow(rowModel, lifetime, component, component.selectionModel, row)
        rowModel
    }

    fun ListSelectionModel.toBeSelectionModel(): BeTreeSelection {
        // Every mode other than SINGLE_SELECTION, single-interval included, becomes Multi.
        return if (selectionMode == ListSelectionModel.SINGLE_SELECTION) BeTreeSelection.Single
        else BeTreeSelection.Multi
    }

    /**
     * The extension and this function both compile to toBeSelectionModel(ListSelectionModel), so
     * the JVM name is changed to avoid the clash.
     */
    @JvmName("toBeSelectionModelOf")
    fun toBeSelectionModel(selectionModel: ListSelectionModel) = selectionModel.toBeSelectionModel()
}
