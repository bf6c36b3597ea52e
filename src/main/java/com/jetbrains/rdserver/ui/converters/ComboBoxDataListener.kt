package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.withComponentChange
import javax.swing.JComboBox
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/**
 * Keeps a combo box model in step with the items and the selection of its Swing combo box. A
 * change with no item range is a change of the selection only.
 */
internal class ComboBoxDataListener<T>(
  private val model: BeComboBox,
  private val converter: JComboBoxConverter<T>,
  private val component: JComboBox<T>,
  private val trackOptions: TrackOptions,
  private val lifetime: Lifetime,
) : ListDataListener {
  override fun intervalAdded(e: ListDataEvent) = update(true)

  override fun intervalRemoved(e: ListDataEvent) = update(true)

  /**
   * A Swing combo box model reports a selection change as contentsChanged with index0 -1, so the
   * items stay as they are.
   */
  override fun contentsChanged(e: ListDataEvent) = update(e.index0 >= 0)

  private fun update(itemsChanged: Boolean) = trackOptions.withComponentChange {
    if (itemsChanged) {
      // Items are replaced as a whole, so the model's list matches the combo box in order and
      // length.
      model.values.clear()
      model.values.addAll(converter.convertNonEditableItems(component, trackOptions, lifetime))
    }
    // Set after the items, so the index refers to the new list.
    model.selectedIndex.set(component.selectedIndex)
  }
}
