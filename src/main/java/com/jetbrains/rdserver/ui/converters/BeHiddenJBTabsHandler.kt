/*
 * Shows only the selected tab of a JBTabs as the single element of a vertical grid, with no tab
 * strip. The content is built once at construction. When model change tracking is on, it is
 * rebuilt on every selection change until the lifetime ends.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.ui.tabs.JBTabs
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.tabs.TabsListener
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.spacer
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime

internal class BeHiddenJBTabsHandler(tabs: JBTabs, val trackOptions: TrackOptions, val lifetime: Lifetime) {
  val beControl = verticalGrid {}
  /**
   * Set while a selection-driven rebuild runs, so a selection change raised during that rebuild
   * does not start another one.
   */
  private var processingContents = false

  init {
    updateTabs(tabs)
    if (trackOptions.modelChangeTrack) {
      tabs.addListener(object : TabsListener {
        override fun selectionChanged(oldSelection: TabInfo?, newSelection: TabInfo?) {
          if (!processingContents) {
            processingContents = true
            try {
              updateTabs(tabs)
            }
            finally {
              processingContents = false
            }
          }
        }
      }, lifetime.createNestedDisposable())
    }
  }

  private fun updateTabs(tabs: JBTabs) {
    val tab: TabInfo? = tabs.selectedInfo
    if (tab != null) {
      beControl.setElement(createTabInfoTab(tab, trackOptions, lifetime))
    }
    else {
      // With no selected tab, a spacer replaces the previous element, so content for an old tab
      // does not stay shown.
      beControl.setElement(spacer())
    }
  }
}
