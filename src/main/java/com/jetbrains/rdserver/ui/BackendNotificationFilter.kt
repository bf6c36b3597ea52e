package com.jetbrains.rdserver.ui

import com.intellij.notification.Notification
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project

/**
 * Keeps notifications from a client: a filter that blocks a notification keeps it from being sent.
 */
interface BackendNotificationFilter {
  /**
   * True keeps the notification from this session; project may be null.
   */
  fun blockNotification(notification: Notification, session: ClientAppSession, project: Project?): Boolean
}
