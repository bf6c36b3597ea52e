/*
 * When a remote client's project session initializes, asks that project's status bar widget
 * manager to re-evaluate the split-mode and monolith-mode widgets. This reruns checks such as
 * isRunSplitAvailable, which depends on the set of remote sessions.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener

private class EnterSplitMonolithSessionListener : RemoteClientSessionListener {

  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
    session.project.service<StatusBarWidgetsManager>().updateWidget(EnterSplitModeWidgetFactory::class.java)
    session.project.service<StatusBarWidgetsManager>().updateWidget(EnterMonolithModeWidgetFactory::class.java)
  }
}
