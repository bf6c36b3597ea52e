/*
 * Opens a forwarded port in the system browser. The URL is built from the port's configuration,
 * and configurations it does not recognise are ignored.
 */
package com.jetbrains.rdserver.portForwarding.actions

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingDataKeys

internal class OpenInBrowserAction : DumbAwareAction() {
  /**
   * update only sets the text, so it can run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.text = PlatformSplitBundle.message("portForwarding.action.openInBrowser")
  }

  override fun actionPerformed(e: AnActionEvent) {
    val port = e.dataContext.getData(PortForwardingDataKeys.PORT) ?: return
    openInBrowser(port)
  }

  companion object {
    fun openInBrowser(port: ForwardedPort) {
      val url = when (val configuration = port.configuration) {
          is PortConfiguration.UrlExposure ->
            configuration.exposedUrl
          is PortConfiguration.PerClientTcpForwarding ->
            // we know exactly where other side port lives here
            "http://127.0.0.1:${port.targetPortNumber}"
          else ->
            return
        }
      // The URL is handed to BrowserUtil, which opens it in the system browser.
      BrowserUtil.browse(url)
    }
  }
}
