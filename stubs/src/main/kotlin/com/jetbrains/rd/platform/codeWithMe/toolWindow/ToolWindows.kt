// Stand-in for the protocol library's IDE integration: the host's active tool window and tab, and client bounds as AWT rectangles.
package com.jetbrains.rd.platform.codeWithMe.toolWindow

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.jetbrains.rd.ide.model.RdActiveToolWindow
import com.jetbrains.rd.ide.model.RdContentTabName
import com.jetbrains.rd.ide.model.RectangleModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import java.awt.Rectangle

fun RectangleModel.fromModel(): Rectangle = Rectangle(x, y, width, height)

/** Whether this is the tool window [toolWindowId] and, when a tab is named, that tab. */
fun RdActiveToolWindow.matchesTab(toolWindowId: String, tabName: RdContentTabName?): Boolean =
  this.toolWindowId == toolWindowId && (tabName == null || this.tabName == tabName)

/** Redraws the tabs of the project's tool windows, whose marks show which clients look at them. */
fun updateAllToolWindowTabs(project: Project) {
  val manager = ToolWindowManager.getInstance(project)
  manager.toolWindowIds.mapNotNull { manager.getToolWindow(it)?.component }.forEach { it.revalidate(); it.repaint() }
}

/** Keeps [active] at the host's active tool window and its selected tab, while [lifetime] lasts. */
class ActiveToolWindowTracker(private val project: Project, private val active: IProperty<RdActiveToolWindow?>, lifetime: Lifetime) {
  init {
    project.messageBus.connect(lifetime.createNestedDisposable("active tool window tracker")).subscribe(ToolWindowManagerListener.TOPIC,
      object : ToolWindowManagerListener {
        override fun stateChanged(toolWindowManager: ToolWindowManager) = updateActiveContent()
      })
  }

  fun updateActiveContent() {
    val manager = ToolWindowManager.getInstance(project)
    val id = manager.activeToolWindowId
    active.set(id?.let {
      val tab = manager.getToolWindow(it)?.contentManagerIfCreated?.selectedContent?.displayName
      RdActiveToolWindow(it, tab?.let(::RdContentTabName))
    })
  }
}
