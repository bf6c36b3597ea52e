/*
 * Turns permission events into information notifications, shown to the client of this project
 * session and filed under the group below; a missing title becomes empty. Permission-change
 * requests show the model's dump. Refusals show a fixed message, titled with the action's text
 * when one is given.
 */
package com.jetbrains.rdserver.permissions

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.platform.ide.core.permissions.Permission
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.richText
import com.jetbrains.rdserver.ui.notification.notifyClient

/**
 * Tells a guest, by notifications in its project, what it is not permitted to do.
 */
class BackendPermissionInteractionManager(private val session: ClientProjectSession) : PermissionInteractionManager {
  private fun notify(title: String?, content: String) {
    Notification(GROUP_ID, title ?: "", content, NotificationType.INFORMATION).notifyClient(session)
  }

  override fun showPermissionChangeRequest(requestedPermissions: PermissionModel) {
    notify(null, requestedPermissions.dump())
  }

  override fun notifyNotPermitted(text: String?, permissions: List<Permission>) {
    notify(text?.let { SplitBackendBundle.message("notification.title.can.not.execute.action", it) },
           SplitBackendBundle.message("notification.content.you.do.not.have.necessary.permissions"))
  }

  /**
   * The access requirements are not spelled out; the other overload receives an empty list and
   * does not use it.
   */
  override fun notifyNotPermitted(text: String?, requiredAccessLevel: AccessRequirements) = notifyNotPermitted(text, emptyList())

  /**
   * A new placeholder text is built on each read.
   */
  override val disabledToolwindowAccessPlaceholder: BeEmptyText?
    get() = BeEmptyText(richText { append(SplitBackendBundle.message("permission.dialog.toolWindow.access.tooltip")) })

  private companion object {
    const val GROUP_ID = "RDCT PermissionManager"
  }
}
