/*
 * Records which notifications have been sent to a session so that a second send suppresses popups.
 * Each entry lasts only until its notification expires.
 */
package com.jetbrains.rdserver.ui.notification

import com.intellij.notification.Notification
import com.intellij.openapi.client.ClientAppSession

open class BackendNotificationsTracker {
  private val shownNotifications = HashSet<Notification>()

  open fun markAsShown(notification: Notification) {
    // Expired notifications are not recorded, and recorded ones are removed on expiry, so wasShown
    // is true only while the notification is live.
    if (notification.isExpired) return
    shownNotifications.add(notification)
    notification.whenExpired {
      shownNotifications.remove(notification)
    }
  }

  open fun wasShown(notification: Notification): Boolean {
    return shownNotifications.contains(notification)
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendNotificationsTracker =
      session.getService(BackendNotificationsTracker::class.java) ?: error("Can't find service for $session")
  }
}
