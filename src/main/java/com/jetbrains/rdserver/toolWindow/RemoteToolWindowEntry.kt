/*
 * Holds the server-side state of one tool window and its BeIdeaToolWindow model: a lifetime, each
 * Content's BeTab with its own lifetime, and flags that merge pending tab and selection updates
 * until tabUpdatesPerformed clears them. destroy ends every lifetime, disposes a
 * BackendToolWindow's disposable and drops forced showing.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.content.Content
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.rd.ide.model.BeIdeaToolWindow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

internal class RemoteToolWindowEntry(val model: BeIdeaToolWindow, val toolWindow: ToolWindowEx) {
  private val lifetimeDefinition = LifetimeDefinition()
  val lifetime: Lifetime get() = lifetimeDefinition.lifetime

  class TabEntry(val tab: BeTab, val lifetimeDefinition: LifetimeDefinition)

  /**
   * Insertion order is kept, so iteration follows the order tabs were added.
   */
  val contentToModel = LinkedHashMap<Content, TabEntry>()

  var tabsUpdateScheduled: Boolean = false
     private set

  var selectedIndexUpdateScheduled: Boolean = false
     private set

  // Returns "true" if updates were scheduled for the first time (no updates before)
  fun scheduleTabUpdates(updateTabs: Boolean, updateSelectedIndex: Boolean) : Boolean {
    // Example: with both flags false, scheduleTabUpdates(true, false) returns true; a later call
    // returns false until tabUpdatesPerformed resets the flags.
    val oldUpdated = tabsUpdateScheduled || selectedIndexUpdateScheduled
    tabsUpdateScheduled = tabsUpdateScheduled || updateTabs
    selectedIndexUpdateScheduled = selectedIndexUpdateScheduled || updateSelectedIndex
    return !oldUpdated && (tabsUpdateScheduled || selectedIndexUpdateScheduled)
  }

  fun tabUpdatesPerformed() {
    tabsUpdateScheduled = false
    selectedIndexUpdateScheduled = false
  }

  fun performInBatch(action: () -> Unit) {
    val batchUpdate = model.toolWindow.content.batchUpdate
    val oldBatchUpdate = batchUpdate.value

    batchUpdate.value = true
    try {
      action()
    } finally {
      // The previous value is restored rather than set to false, so nested calls stay batched
      // until the outermost ends.
      batchUpdate.value = oldBatchUpdate
    }
  }

  var showing: Boolean = false

  fun updateShowingState(state: Boolean) {
    // The manager is called only when the state actually changes.
    if (state != showing) {
      showing = state
      BackendServerToolWindowManager.getInstance(toolWindow.project).forceShowing(toolWindow, state)
    }
  }

  fun destroy() {
    lifetimeDefinition.terminate()
    (toolWindow as? BackendToolWindow)?.let { Disposer.dispose(it.disposable) }
    for ((_, tabEntry) in contentToModel) {
      tabEntry.lifetimeDefinition.terminate()
    }
    contentToModel.clear()
    updateShowingState(false)
  }
}
