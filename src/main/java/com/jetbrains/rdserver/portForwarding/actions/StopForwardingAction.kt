/*
 * Stops a port forwarding. Per-client TCP forwardings are removed from the manager of the
 * controller session. All other forwarded ports are removed from the project's persisted ports
 * instead. Both update and actionPerformed use isForwardedPort as the gate.
 */
package com.jetbrains.rdserver.portForwarding.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingDataKeys
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isForwardedPort
import com.jetbrains.rdserver.portForwarding.persist.PerProjectPortForwardingPersistentService
import com.jetbrains.rdserver.unattendedHost.getControllerSession

class StopForwardingAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val port = e.dataContext.getData(PortForwardingDataKeys.PORT) ?: return
    // Visibility is set only when a port is present; with no port in the context, the presentation
    // stays unchanged.
    e.presentation.isVisible = isForwardedPort(port.configuration)
    e.presentation.text = PlatformSplitBundle.message("portForwarding.action.stopForwarding")
  }

  override fun actionPerformed(e: AnActionEvent) {
    val port = e.dataContext.getData(PortForwardingDataKeys.PORT) ?: return

    // The same check is repeated here, so the action does nothing on a port that update would have
    // hidden.
    if (!isForwardedPort(port.configuration)) {
      return
    }

    // Per-client TCP forwardings are removed through the manager and need no project, so this
    // branch works even when the event carries no project.
    if (port.configuration is PortConfiguration.PerClientTcpForwarding) {
      val manager = PerClientPortForwardingManager.getInstance(getControllerSession(getApplication()))
      manager.removePort(port)
      return
    } else {
      // The persisted-port branch needs a project, and without one nothing is removed.
      val project = e.project ?: return
      PerProjectPortForwardingPersistentService.getInstance(project).deletePersistedPort(port)
    }
  }
}
