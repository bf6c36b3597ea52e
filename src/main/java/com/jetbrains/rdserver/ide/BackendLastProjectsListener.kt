/*
 * When recent projects are reopened, tells the controller session's client which project window to
 * focus by setting `focusProjectWindow` to that project's rd id.
 */
package com.jetbrains.rdserver.ide

import com.intellij.ide.RecentProjectsManager
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

class BackendLastProjectsListener : RecentProjectsManager.LastProjectsListener {
    override fun lastProjectsReopened(activeProject: Project) {
        // Every step is null-safe, so with no controller session, protocol or solution model the
        // call does nothing.
        application.getControllerSessionOrNull()?.protocol?.solutionModel?.focusProjectWindow?.set(activeProject.rdProjectId)
    }
}
