/*
 * Makes the Project View "select in" target act only for remote client sessions. It forwards the
 * selection to that session's BackendProjectViewHost in the pane that is currently open.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.SelectInContext
import com.intellij.ide.impl.ProjectViewSelectInGroupTarget
import com.intellij.ide.projectView.impl.ProjectViewCurrentPaneProvider
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class BackendProjectViewSelectInGroupTarget : ProjectViewSelectInGroupTarget() {
  companion object {
    private val LOG = logger<BackendProjectViewSelectInGroupTarget>()
  }

  /**
   * Always reports the target as unavailable.
   */
  @Suppress("UNUSED")
  fun isAvailable(project: Project): Boolean = false

  /**
   * There is no tool window id, so the platform does not bind this target to a specific tool
   * window.
   */
  override fun getToolWindowId(): String? = null

  override fun canSelect(context: SelectInContext): Boolean {
    val canOriginSelect = super.canSelect(context)
    val project = context.project
    val currentSession = ClientSessionsUtil.getCurrentSession(project)

    // Both conditions must hold: the inherited check passes and the caller is a remote session
    // rather than the local IDE.
    return canOriginSelect && currentSession.isRemote
  }

  override fun selectIn(context: SelectInContext, requestFocus: Boolean) {
    val project = context.project
    val currentSession = ClientSessionsUtil.getCurrentSession(project)
    // A non-remote session means canSelect was bypassed. The error is logged, but the parent still
    // performs the selection so the request is not lost.
    if (!currentSession.isRemote) {
      LOG.error("BackendProjectViewSelectInGroupTarget has been called in the monolith. " +
                "`canSelect` should be called to select a proper target")
      super.selectIn(context, requestFocus)
      return
    }

    val paneProvider = ProjectViewCurrentPaneProvider.getInstance(context.project)
    val paneId = paneProvider?.currentPaneId
    // Selection cannot go to the host without knowing which pane to target, so it stops after
    // logging.
    if (paneId == null) {
      LOG.error("Current pane id is null, abort selection")
      return
    }
    // Non-PSI selectors become null, so the host then has only the virtual file to locate the
    // node.
    BackendProjectViewHost.getInstance(currentSession).select(paneId, context.selectorInFile as? PsiElement, context.virtualFile, requestFocus)
  }

  /**
   * Takes 0.001 off the inherited weight, so this target sits just below the parent's and never
   * ties with it.
   */
  override fun getWeight(): Float = super.getWeight() - 0.001f
}
