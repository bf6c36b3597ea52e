/*
 * Mirrors an IDE content manager's tabbed pane into a BeTabbedControl model. The constructor
 * builds one BeTab per tab and copies the selection. When trackOptions.modelChangeTrack is set, it
 * then keeps both sides in step for the handler's lifetime. Content manager listeners insert,
 * remove or reselect model tabs, and per-tab property listeners rebuild a tab when its content's
 * "component" changes. Model selection changes are pushed back to the content manager. Every sync
 * path raises the shared processingContents flag around its work, so a change echoed back by the
 * other side is ignored instead of looping.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.ui.content.TabbedPaneContentUI
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.tab
import com.jetbrains.rd.ui.bedsl.dsl.tabbedControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener

class BeTabbedPaneContentUIHandler(
  tabs: TabbedPaneContentUI.MyTabbedPaneWrapper,
  val trackOptions: TrackOptions,
  val lifetime: Lifetime
) {
  val control: BeTabbedControl = tabbedControl()
  /**
   * Re-entrancy guard shared by all listeners below. Each path resets it in finally, so an
   * exception thrown while syncing does not leave every later event ignored.
   */
  private var processingContents = false

  init {
    updateTabs(tabs)

    // Track changes if needed
    if (trackOptions.modelChangeTrack) {
      val contentManagerListener = object : ContentManagerListener {
        override fun contentAdded(event: ContentManagerEvent) {
          if (!processingContents) {
            processingContents = true
            try {
              // Create a new control and insert at the correct position
              val tabControl = createTabModel(tabs, event.index)
              // Inserting at event.index keeps model indices aligned with content indices: content
              // added at 1 turns the old model tab 1 into tab 2, as in the pane.
              control.tabs.add(event.index, tabControl)
            } finally {
              processingContents = false
            }
          }
        }

        override fun contentRemoved(event: ContentManagerEvent) {
          if (!processingContents) {
            processingContents = true
            try {
              // Remove the tab at the removed content's index
              control.tabs.removeAt(event.index)
            } finally {
              processingContents = false
            }
          }
        }

        override fun selectionChanged(event: ContentManagerEvent) {
          if (!processingContents) {
            processingContents = true
            try {
              updateSelection(tabs)
            } finally {
              processingContents = false
            }
          }
        }
      }

      val contentManager = tabs.getContentManager()
      // The listener is attached only if the lifetime is still alive, and it is detached when that
      // lifetime terminates.
      lifetime.bracketIfAlive({
                                contentManager.addContentManagerListener(contentManagerListener)
                              }, {
                                contentManager.removeContentManagerListener(contentManagerListener)
                              })

      // The view callback runs per model tab with a lifetime scoped to that tab, so each tab's
      // property listener on the content at the same index is removed when the tab leaves the
      // list.
      control.tabs.view(lifetime) { tabLifetime, index, _ ->
        val contentChangeListener = PropertyChangeListener { e: PropertyChangeEvent ->
          if (e.propertyName == "component") {
            if (!processingContents) {
              processingContents = true
              try {
                // The index is looked up from the event's content rather than captured, because
                // earlier inserts or removals may have shifted it since the listener was attached.
                val index = contentManager.getIndexOfContent(e.source as Content)
                val tabControl = createTabModel(tabs, index)
                control.tabs[index] = tabControl
              } finally {
                processingContents = false
              }
            }
          }
        }

        contentManager.getContent(index)?.let { content ->
          tabLifetime.bracketIfAlive(
            { content.addPropertyChangeListener(contentChangeListener) },
            { content.removePropertyChangeListener(contentChangeListener) }
          )
        }
      }

      // This is the model-to-UI direction: the content at the chosen index is selected without
      // requesting focus. An index with no content, such as 0 on an empty pane, is ignored.
      control.selectedIndex.advise(lifetime) { index ->
        if (!processingContents) {
          processingContents = true
          try {
            val content = contentManager.getContent(index)
            if (content != null) {
              contentManager.setSelectedContent(content, false)
            }
          } finally {
            processingContents = false
          }
        }
      }
    }
  }

  private fun updateTabs(tabs: TabbedPaneContentUI.MyTabbedPaneWrapper) {
    // Clearing first makes this a full rebuild from the pane's current tabs rather than an append.
    control.tabs.clear()
    val tabCount = tabs.tabCount
    for (i in 0 until tabCount) {
      val tabControl = createTabModel(tabs, i)
      control.tabs.add(tabControl)
    }
    updateSelection(tabs)
  }

  private fun updateSelection(tabs: TabbedPaneContentUI.MyTabbedPaneWrapper) {
    // A selected index of -1 (no selection) is clamped to 0, so the model reports 0 even for an
    // empty pane.
    control.selectedIndex.set(maxOf(0, tabs.getSelectedIndex()))
  }

  private fun createTabModel(tabs: TabbedPaneContentUI.MyTabbedPaneWrapper, index: Int): BeTab {
    // A tab with a null title makes !! throw here, which aborts construction or the listener that
    // called it.
    val title = tabs.getTitleAt(index)!!
    // The tab's component is converted with the handler's lifetime, not the tab's, so its nested
    // tracking lasts as long as the whole handler.
    val tabControl = tab(label(title)) {
      // Convert content panel to the tab's container
      toBeModel(tabs.getComponentAt(index), trackOptions, lifetime)
    }
    return tabControl
  }
}
