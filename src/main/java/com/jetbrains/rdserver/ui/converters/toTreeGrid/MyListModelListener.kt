/*
 * Each list data event runs reloadList inside trackOptions.withComponentChange, whatever the
 * event's type or index range, with the table, list, flag and lifetime given at construction.
 */
package com.jetbrains.rdserver.ui.converters.toTreeGrid

import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.ui.bedsl.extensions.UpdateFlag
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.withComponentChange
import javax.swing.JList
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/**
 * Reloads every line of the grid when the list's model changes, so that line indices stay equal to
 * model indices.
 */
internal class MyListModelListener(
  private val lifetime: Lifetime,
  private val table: BeTreeGrid,
  private val component: JList<Any>,
  private val selectionUpdate: UpdateFlag,
  private val trackOptions: TrackOptions,
) : ListDataListener {
  override fun intervalAdded(e: ListDataEvent) = reload()

  override fun intervalRemoved(e: ListDataEvent) = reload()

  override fun contentsChanged(e: ListDataEvent) = reload()

  /**
   * The event's index range is never read, so adding one item to a 100-item list still reloads all
   * 101 lines.
   */
  private fun reload() = trackOptions.withComponentChange {
    // The selectionUpdate flag is passed on to reloadList unchanged.
    reloadList(table, component, selectionUpdate, trackOptions, lifetime)
  }
}
