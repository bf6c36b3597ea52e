/*
 * Turns a tool-window component id sent for a session into the live component of that tool window
 * in the session's project. It returns null when the id is of another type, the project session or
 * tool window cannot be found, or the mode or registry excludes the window.
 */
package com.jetbrains.rdserver.ui.idProviders

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.ide.model.ToolWindowComponentId
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rd.ui.ComponentIdProvider
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import java.awt.Component

class ToolWindowComponentIdProvider : ComponentIdProvider<ToolWindowComponentId> {
  override fun tryGetComponent(componentId: ComponentId, session: ClientAppSession, parentComponent: Component?): Component? {
    if (componentId !is ToolWindowComponentId) {
      return null
    }

    val projectSession = session.getProjectSession(componentId.projectId) ?: return null
    val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(componentId.id, projectSession)
    // In FALLBACK mode a window is not resolved here, except the project view, which passes this
    // check in any mode.
    if (mode == ToolWindowExtractorMode.FALLBACK && componentId.id != ToolWindowId.PROJECT_VIEW) {
      return null
    }

    // While the services view split is enabled, the services window is never resolved by this
    // provider.
    if (componentId.id == ToolWindowId.SERVICES && Registry.`is`("services.view.split.enabled")) {
      return null
    }

    val toolWindowManager = ToolWindowManager.getInstance(projectSession.project)
    val toolWindow = toolWindowManager.getToolWindow(componentId.id) ?: return null

    // The selected content tab's component is preferred; with no selected content, the tool
    // window's own component is returned.
    return toolWindow.contentManager.selectedContent?.component ?: toolWindow.component
  }
}
