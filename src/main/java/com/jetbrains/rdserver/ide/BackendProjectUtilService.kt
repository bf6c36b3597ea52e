package com.jetbrains.rdserver.ide

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.impl.ProjectUtilService
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.projectViewModel
import com.jetbrains.rdserver.core.protocolModel

/**
 * An implementation of [focusProjectWindow] function for cwm environment.
 */
class BackendProjectUtilService(project: Project) : ProjectUtilService(project) {
  /**
   * Routes the focus request to the remote client that owns the current ClientId, instead of
   * focusing a window on the host.
   */
  override fun focusProjectWindow(stealFocusIfAppInactive: Boolean) {
    val projectSession = ClientSessionsManager.getProjectSession(project, ClientId.current)
    // Comparing with false sends only when a session exists and is remote; a null session falls
    // through to the local path.
    if (projectSession?.isLocal == false) {
      projectSession.protocolModel.projectViewModel.focusProjectWindow.fire(stealFocusIfAppInactive)
    } else {
      // fallback for local sessions or when there is no session
      super.focusProjectWindow(stealFocusIfAppInactive)
    }
  }
}
