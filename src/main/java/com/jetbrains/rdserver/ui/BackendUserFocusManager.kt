package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import kotlinx.coroutines.CoroutineScope

internal class BackendUserFocusManager(project: Project, coroutineScope: CoroutineScope) : UserFocusManager(project, coroutineScope) {
  /**
   * True skips the update, so focus tracking costs nothing until a remote client joins.
   */
  override fun shouldSkipUpdatingFocusProperty(): Boolean {
    // Focus updates are skipped while no remote client is connected to the project.
    return ClientSessionsManager.getProjectSessions(project, ClientKind.REMOTE).isEmpty()
  }
}
