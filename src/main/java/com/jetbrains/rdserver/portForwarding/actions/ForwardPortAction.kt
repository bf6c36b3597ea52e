/*
 * Lets the user forward a suggested host port and hides that option once the port is already
 * forwarded. Both update and actionPerformed read the suggestion from the data context. Forwarding
 * goes through the per-client manager of the current client session, and the result is then
 * persisted for the project. The companion functions are shared with
 * ForwardPortAndOpenInBrowserAction, so a change to them affects both actions.
 */
package com.jetbrains.rdserver.portForwarding.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingDataKeys
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rdserver.portForwarding.persist.PerProjectPortForwardingPersistentService

internal class ForwardPortAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    // When the data context holds no suggestion, update returns early and leaves the presentation
    // as it was.
    val suggestion = e.dataContext.getData(PortForwardingDataKeys.SUGGESTION) ?: return
    val isPortForwarded = isPortForwarded(suggestion.suggestedHostPort)
    // The action is hidden when the suggested host port already has a per-client direct or global
    // forwarding, so an existing forwarding is not offered again.
    e.presentation.isVisible = !isPortForwarded
    e.presentation.text = PlatformSplitBundle.message("portForwarding.action.forwardPort")
  }

  override fun actionPerformed(e: AnActionEvent) {
    val suggestion = e.dataContext.getData(PortForwardingDataKeys.SUGGESTION) ?: return
    val project = e.project ?: return
    forwardPortForSuggestion(suggestion, project)
  }

  companion object {
    /**
     * The port is forwarded over TCP first and only then persisted, so the persistent service
     * always receives the port the manager created.
     */
    internal fun forwardPortForSuggestion(suggestion: Suggestion, project: Project): ForwardedPort? {
      val hostPortNumber = suggestion.suggestedHostPort
      val forwardedPort = PerClientPortForwardingManager.getInstance(ClientSessionsUtil.getCurrentSession(getApplication())).forwardPort(hostPortNumber, PortType.TCP)
      PerProjectPortForwardingPersistentService.getInstance(project).persistPort(forwardedPort)

      return forwardedPort
    }

    internal fun isPortForwarded(portNumber: Int): Boolean =
      run {
        // Only ports whose configuration is per-client direct or global count. A port listed under
        // this number with any other configuration still yields false.
        val forwardedPort = PerClientPortForwardingManager.getInstance(ClientSessionsUtil.getCurrentSession(getApplication())).getPorts(portNumber).firstOrNull {
          isPerClientDirectForwardedPort(it.configuration) || isGlobalForwardedPort(it.configuration)
        }
        forwardedPort != null
      }
  }
}
