/*
 * Sends a notification to the client of a session and converts the platform's notification enums
 * to the protocol's enums. A project session goes through the notifications host of its app
 * session with its project attached, while a bare app session sends with no project.
 */
package com.jetbrains.rdserver.ui.notification

import com.intellij.notification.Notification
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationType
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.jetbrains.codeWithMe.model.RdNotificationDisplayType
import com.jetbrains.codeWithMe.model.RdNotificationType

/**
 * Shows the notification on the client of [session]; a project session shows it in that project.
 */
fun Notification.notifyClient(session: ClientSession) {
  // A session that is neither a project session nor an app session matches no branch, so nothing
  // is sent for it.
  when (session) {
    is ClientProjectSession -> BackendNotificationsHost.getInstance(session.appSession).sendNotification(this, session.project)
    is ClientAppSession -> BackendNotificationsHost.getInstance(session).sendNotification(this, null)
  }
}

/**
 * Both conversions match constants by name, so valueOf throws IllegalArgumentException when the
 * protocol enum lacks a constant with the platform enum's name; the two enums must keep their
 * names in step.
 */
internal fun NotificationType.toProtocol(): RdNotificationType = RdNotificationType.valueOf(name)

internal fun NotificationDisplayType.toModel(): RdNotificationDisplayType = RdNotificationDisplayType.valueOf(name)
