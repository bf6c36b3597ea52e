/*
 * Mirrors a JBTabs into a tabbed control model, with one model tab per platform tab carrying its
 * text and icon. When model change tracking is on, selection is kept in sync both ways. A platform
 * selection change updates the model index, a removal or move rebuilds the whole tab list, and a
 * model index change selects the matching platform tab. All these paths share the
 * processingContents flag, so a change made by one side does not bounce back through the other.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.ui.tabs.JBTabs
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.tabs.TabsListener
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.tab
import com.jetbrains.rd.ui.bedsl.dsl.tabbedControl
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime

internal class BeJBTabsHandler(tabs: JBTabs, val trackOptions: TrackOptions, val lifetime: Lifetime) {
  val control = tabbedControl()
  private var processingContents = false

  init {
    updateTabs(tabs)
    if (trackOptions.modelChangeTrack) {
      tabs.addListener(object : TabsListener {
        override fun selectionChanged(oldSelection: TabInfo?, newSelection: TabInfo?) {
          if (!processingContents) {
            processingContents = true
            try {
              updateSelection(tabs)
            }
            finally {
              processingContents = false
            }
          }
        }

        override fun tabRemoved(tabToRemove: TabInfo) {
          rebuildTabs(tabs)
        }

        override fun tabsMoved() {
          rebuildTabs(tabs)
        }
      }, lifetime.createNestedDisposable())
      control.selectedIndex.advise(lifetime) {
        if (!processingContents) {
          processingContents = true
          try {
            // An index outside 0 until tabCount, such as -1, is ignored and leaves the platform
            // selection unchanged.
            if (it >= 0 && it < tabs.tabCount) {
              tabs.select(tabs.getTabAt(it), false)
            }
          }
          finally {
            processingContents = false
          }
        }
      }
    }
  }

  private fun updateTabs(tabs: JBTabs) {
    // Every rebuild discards all model tabs and creates them again from the current platform tab
    // list.
    control.tabs.clear()
    for (tabInfo in tabs.tabs) {
      control.tabs.add(tab(label(tabInfo.text, tabInfo.icon?.toModel())) {
        createTabInfoTab(tabInfo, trackOptions, lifetime)
      })
    }
    updateSelection(tabs)
  }

  private fun rebuildTabs(tabs: JBTabs) {
    // A removal or move reported while another sync is running is skipped rather than nested.
    if (processingContents) return
    processingContents = true
    try {
      updateTabs(tabs)
    }
    finally {
      processingContents = false
    }
  }

  private fun updateSelection(tabs: JBTabs) {
    // With no selected tab, index 0 is used. If the lookup returns a negative index such as -1,
    // coerceAtLeast turns it into 0, so the first tab is marked selected.
    val selectedIndex = tabs.selectedInfo?.let { tabs.getIndexOf(it) } ?: 0
    control.selectedIndex.set(selectedIndex.coerceAtLeast(0))
  }
}
