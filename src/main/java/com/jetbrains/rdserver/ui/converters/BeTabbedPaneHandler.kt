/*
 * Builds a BeTabbedControl from a Swing JTabbedPane once, at construction. It maps the tab
 * placement to a BeDock side and converts each tab's component into the tab body. Afterwards only
 * the model's selection is tracked: choosing a tab in the model selects the same index in the
 * Swing pane. Later changes to the pane's own tabs are not copied into the model.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeDock
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.tab
import com.jetbrains.rd.ui.bedsl.dsl.tabbedControl
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JTabbedPane
import javax.swing.SwingConstants

class BeTabbedPaneHandler(
  tabs: JTabbedPane,
  val trackOptions: TrackOptions,
  val lifetime: Lifetime
) {
  private var processingContents = false

  /**
   * Any placement other than the four SwingConstants sides falls back to BeDock.TOP.
   */
  val control: BeTabbedControl = tabbedControl(placement = when (tabs.tabPlacement) {
    SwingConstants.TOP -> BeDock.TOP
    SwingConstants.BOTTOM -> BeDock.BOTTOM
    SwingConstants.LEFT -> BeDock.LEFT
    SwingConstants.RIGHT -> BeDock.RIGHT
    else -> BeDock.TOP
  })

  init {
    updateTabs(tabs)

    control.selectedIndex.advise(lifetime) { index ->
      if (!processingContents && index < tabs.tabCount) {
        processingContents = true
        try {
          tabs.selectedIndex = index
        } finally {
          processingContents = false
        }
      }
    }
  }

  private fun updateTabs(tabs: JTabbedPane) {
    control.tabs.clear()
    val tabCount = tabs.tabCount
    for (i in 0 until tabCount) {
      val tabControl = createTabModel(tabs, i)
      control.tabs.add(tabControl)
    }
    updateSelection(tabs)
  }

  private fun updateSelection(tabs: JTabbedPane) {
    // JTabbedPane reports -1 when nothing is selected; this maps it to 0.
    control.selectedIndex.set(maxOf(0, tabs.selectedIndex))
  }

  private fun createTabModel(tabs: JTabbedPane, index: Int): BeTab {
    val title = tabs.getTitleAt(index)!!
    return tab(label(title)) {
      toBeModel(tabs.getComponentAt(index), trackOptions, lifetime)
    }
  }
}
