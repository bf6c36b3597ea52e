/*
 * Forwards a suggested port and then opens it in a browser by chaining the two companion helpers
 * of the sibling actions. Visibility follows the same "not yet forwarded" check as
 * ForwardPortAction.
 */
package com.jetbrains.rdserver.portForwarding.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingDataKeys

internal class ForwardPortAndOpenInBrowserAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    val suggestion = e.dataContext.getData(PortForwardingDataKeys.SUGGESTION) ?: return
    val isPortForwarded = ForwardPortAction.isPortForwarded(suggestion.suggestedHostPort)
    e.presentation.isVisible = !isPortForwarded
    e.presentation.text = PlatformSplitBundle.message("portForwarding.action.forwardPortAndOpenInBrowser")
  }

  override fun actionPerformed(e: AnActionEvent) {
    val suggestion = e.dataContext.getData(PortForwardingDataKeys.SUGGESTION) ?: return
    val project = e.project ?: return
    // A missing suggestion, a missing project or a null forwarding result each end the action
    // before any browser is opened.
    val port = ForwardPortAction.forwardPortForSuggestion(suggestion, project) ?: return

    // The browser opening is queued with invokeLater instead of running inside actionPerformed.
    getApplication().invokeLater {
      OpenInBrowserAction.openInBrowser(port)
    }
  }
}
