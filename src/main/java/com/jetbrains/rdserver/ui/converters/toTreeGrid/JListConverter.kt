/*
 * Mirrors a Swing JList as a one-column tree grid whose rows reloadList builds, then keeps the
 * grid in sync through listeners. The selection listener copies selected states from the list to
 * the grid under a shared UpdateFlag, and the same flag is also passed to every row load. A
 * list-data listener follows the list's current model, a change to the tracked "model" property
 * triggers a full reload, and the lifetime bracket attaches the listeners and later removes them.
 */
package com.jetbrains.rdserver.ui.converters.toTreeGrid

import com.intellij.ui.ClientProperty
import com.intellij.ui.components.JBViewport
import com.jetbrains.ide.model.uiautomation.BeColumnDefinition
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeShowBorders
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTreeConfiguration
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.ChildOffsetSize
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.extensions.UpdateFlag
import com.jetbrains.rd.ui.bedsl.extensions.ignoreOnReentrancy
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import com.jetbrains.rdserver.ui.converters.utils.TreeGridConverterUtil

import javax.swing.JList
import javax.swing.ListModel
import javax.swing.event.ListSelectionListener

import kotlin.collections.emptyList
import kotlin.math.min

class JListConverter : RdConverter<JList<Any>> {
  override fun convert(component: JList<Any>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val model = component.model
    val modelRowCount = model?.size ?: 0
    val visibleRowCount = component.visibleRowCount
    val forceVisibleRowCount = ClientProperty.get(component, JBViewport.FORCE_VISIBLE_ROW_COUNT_KEY)
    // Without the forced-count property, or with it false and a positive visibleRowCount, the grid
    // shows at most the model size: 3 items and visibleRowCount 8 give 3. When the property is
    // true, the full visibleRowCount of 8 is used even with fewer items.
    val rowCount: Int = if (forceVisibleRowCount == null || (forceVisibleRowCount == false && visibleRowCount > 0)) min(modelRowCount, visibleRowCount) else visibleRowCount

    // One Fill column with an empty header holds every item.
    val columnDefinitions = listOf(
        BeColumnDefinition("", BeUnitSize(BeSizingType.Fill))
    )

    val table: BeTreeGrid = BeTreeGrid(
        BeTreeGridLine(emptyList()),
        BeTreeConfiguration(
            columnDefinitions,
            TreeGridConverterUtil.toBeSelectionModel(component.selectionModel),
            false,
            ChildOffsetSize.DEFAULT,
            true,
            false,
            BeShowBorders.None,
            rowCount = rowCount
        )
    )

    val selectionUpdate = UpdateFlag()
    // The grid is filled before any listener is attached, so the selection listener can expect one
    // line per model index.
    reloadList(table, component, selectionUpdate, trackOptions, lifetime)

    val selectionListener = ListSelectionListener {
      selectionUpdate.ignoreOnReentrancy {
        // Copies the selected state of each index to the line at the same position, which relies
        // on the grid rows matching the model in both order and count.
        for (i in 0..<component.model.size) {
          assert(table.fakeRoot.children.size > i)
          val  line = table.fakeRoot.children[i] as BeTreeGridLine
          line.isSelected.set(component.isSelectedIndex(i))
        }
      }
    }
    val listModelListener = MyListModelListener(lifetime, table, component, selectionUpdate, trackOptions)
    // A new model replaces every row, and the data listener moves to the new model.
    var listenedModel: ListModel<*>? = null
    ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, "model", trackOptions, lifetime) { newValue ->
      if (newValue is ListModel<*>) {
        // The data listener is moved only once the lifetime bracket has recorded a model, but the
        // rows are reloaded in either case.
        listenedModel?.let { old ->
          old.removeListDataListener(listModelListener)
          newValue.addListDataListener(listModelListener)
          listenedModel = newValue
        }
        reloadList(table, component, selectionUpdate, trackOptions, lifetime)
      }
    }

    // Listeners are attached only while the lifetime is alive and are removed when it ends, from
    // the model the data listener was last added to.
    lifetime.bracketIfAlive({
      component.addListSelectionListener(selectionListener)
      listenedModel = component.model
      component.model.addListDataListener(listModelListener)
    }, {
      component.removeListSelectionListener(selectionListener)
      listenedModel?.removeListDataListener(listModelListener)
      listenedModel = null
    })

    table.visible.set(if (component.isVisible) ControlVisibility.Visible else ControlVisibility.Collapsed)

    return table
  }
}
