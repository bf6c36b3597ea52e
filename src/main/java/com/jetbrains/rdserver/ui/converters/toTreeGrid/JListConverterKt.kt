/*
 * Rebuilds every row of a list's tree grid from the current model, one line per index in model
 * order, and does nothing once the lifetime has ended.
 */
@file:JvmName("JListConverterKt")

package com.jetbrains.rdserver.ui.converters.toTreeGrid

import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.ui.bedsl.extensions.UpdateFlag
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.utils.TreeGridConverterUtil

import javax.swing.JList

fun reloadList(table: BeTreeGrid, component: JList<Any>, updateFlag: UpdateFlag, trackOptions: TrackOptions, lifetime: Lifetime) {
  if (lifetime.isNotAlive) return
  // Old lines are cleared first so that each child index keeps matching the model index that the
  // selection listener reads.
  table.fakeRoot.children.clear()
  with(table.fakeRoot) {
    (0..<component.model.size).forEach { idx ->
      children.add(TreeGridConverterUtil.loadRow(idx, component, updateFlag, trackOptions, lifetime))
    }
  }

}
