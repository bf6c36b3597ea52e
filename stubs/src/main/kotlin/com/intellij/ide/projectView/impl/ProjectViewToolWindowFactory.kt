// Stand-in for the IDE platform: fills the "Project" tool window with the project view, showing its current pane.
package com.intellij.ide.projectView.impl

import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.impl.ContentImpl

class ProjectViewToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val view = ProjectView.getInstance(project) as? ProjectViewImpl ?: return
    view.currentViewId?.let { view.changeView(it) }
    toolWindow.contentManager.addContent(ContentImpl(view.component, "", false))
  }
}
