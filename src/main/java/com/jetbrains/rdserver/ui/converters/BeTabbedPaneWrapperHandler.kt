/*
 * Takes a one-time snapshot of a TabbedPane into a BeTabbedControl, copying titles, converted tab
 * components and the selected index. Nothing in the handler follows later changes in either
 * direction. Each tab's content is still converted with trackOptions and lifetime, so that nested
 * conversion may track on its own.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ui.TabbedPane
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.tab
import com.jetbrains.rd.ui.bedsl.dsl.tabbedControl
import com.jetbrains.rd.util.lifetime.Lifetime

class BeTabbedPaneWrapperHandler(
  tabs: TabbedPane,
  val trackOptions: TrackOptions,
  val lifetime: Lifetime
) {
  val control: BeTabbedControl = tabbedControl()

  init {
    updateTabs(tabs)
  }

  private fun updateTabs(tabs: TabbedPane) {
    control.tabs.clear()
    val tabCount = tabs.tabCount
    for (i in 0 until tabCount) {
      val tabControl = createTabModel(tabs, i)
      control.tabs.add(tabControl)
    }
    updateSelection(tabs)
  }

  private fun updateSelection(tabs: TabbedPane) {
    // A selectedIndex of -1 becomes 0, so the model's selection is always non-negative.
    control.selectedIndex.set(maxOf(0, tabs.selectedIndex))
  }

  private fun createTabModel(tabs: TabbedPane, index: Int): BeTab {
    // A tab without a title makes !! throw during construction.
    val title = tabs.getTitleAt(index)!!
    val tabControl = tab(label(title)) {
      // Convert content panel to the tab's container
      toBeModel(tabs.getComponentAt(index), trackOptions, lifetime)
    }
    return tabControl
  }
}
