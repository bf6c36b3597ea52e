/*
 * Routes notifications raised on the backend to the controller's client session and returns false
 * when there is no controller.
 */
package com.jetbrains.rdserver.ui.notification

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notification
import com.intellij.notification.NotificationRouter
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

internal class ControllerNotificationRouter : NotificationRouter {
  companion object {
    private val LOG = logger<ControllerNotificationRouter>()
  }

  override fun routeNotification(notification: Notification, project: Project?): Boolean {
    // Returning false leaves the notification to other routing when no controller session exists.
    val session = getApplication().getControllerSessionOrNull() ?: return false

    // This only logs a warning with a stack trace; routing continues anyway.
    if (ClientId.isCurrentlyUnderLocalId) {
      LOG.warn("ClientId might be missing.Notification is trying to be shown under local ClientId in RD mode", Exception())
    }

    ClientId.withExplicitClientId(session.clientId) {
      // With a project, the project's controller session is used. If it is null, nothing is sent,
      // but the method still returns true, so the notification counts as handled.
      val clientSession: ClientSession? = if (project != null) project.getControllerSessionOrNull() else session
      clientSession?.let { notification.notifyClient(it) }
    }
    return true
  }
}
