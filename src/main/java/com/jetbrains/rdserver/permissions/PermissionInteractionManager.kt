/*
 * Declares the per-project-session service that tells guest users about limited permissions, plus
 * static helpers that route calls to it. The helpers return at once for non-guest sessions. For a
 * project session they call its service directly; for an application session they call the service
 * of each of its project sessions. Notifications are skipped when only owner access is required,
 * and the action overloads pass the action's template text as the message.
 */
package com.jetbrains.rdserver.permissions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.remoting.owner
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.platform.ide.core.permissions.Permission
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.rd.actions.AccessRequirements
import org.jetbrains.annotations.ApiStatus

/**
 * Interaction with guest user about limited permissions.
 */
@ApiStatus.Experimental
interface PermissionInteractionManager {

  fun showPermissionChangeRequest(requestedPermissions: PermissionModel)

  fun notifyNotPermitted(text: String?, permissions: List<Permission>)

  fun notifyNotPermitted(text: String?, requiredAccessLevel: AccessRequirements)

  val disabledToolwindowAccessPlaceholder: BeEmptyText?

  companion object {
    // Throws IllegalStateException when the session has no such service registered, so callers
    // never receive null.
    fun getInstance(session: ClientProjectSession): PermissionInteractionManager {
      return session.getService(PermissionInteractionManager::class.java)
             ?: error("Can't find service for $session")
    }

    fun showPermissionChangeRequest(session: ClientSession, requestedPermissions: PermissionModel) {
      if (!session.isGuest) return
      // A session that is neither a project nor an application session falls through with no
      // effect.
      when (session) {
        is ClientProjectSession -> getInstance(session).showPermissionChangeRequest(requestedPermissions)
        is ClientAppSession -> session.projectSessions.forEach {
          getInstance(it).showPermissionChangeRequest(requestedPermissions)
        }
      }
    }

    fun notifyNotPermitted(session: ClientSession, text: String?, requiredAccessLevel: AccessRequirements) {
      if (!session.isGuest) return
      // Requirements at Owner level are never reported to the guest.
      if (requiredAccessLevel == AccessRequirements.Owner) return
      when (session) {
        is ClientProjectSession -> getInstance(session).notifyNotPermitted(text, requiredAccessLevel)
        is ClientAppSession -> session.projectSessions.forEach {
          getInstance(it).notifyNotPermitted(text, requiredAccessLevel)
        }
      }
    }

    fun notifyNotPermitted(session: ClientSession, text: String?, permissions: List<Permission>) {
      if (!session.isGuest) return
      // Only a list holding exactly the owner permission and nothing else is suppressed; a list
      // with owner plus another permission still triggers a notification.
      if (permissions == listOf(owner)) return
      when (session) {
        is ClientProjectSession -> getInstance(session).notifyNotPermitted(text, permissions)
        is ClientAppSession -> session.projectSessions.forEach {
          getInstance(it).notifyNotPermitted(text, permissions)
        }
      }
    }

    fun notifyNotPermitted(session: ClientSession, action: AnAction?, requiredAccessLevel: AccessRequirements) {
      // A null action gives a null text.
      notifyNotPermitted(session, action?.templateText, requiredAccessLevel)
    }

    fun notifyNotPermitted(session: ClientSession, action: AnAction?, permissions: List<Permission>) {
      notifyNotPermitted(session, action?.templateText, permissions)
    }

    fun getDisabledToolwindowAccessPlaceholder(session: ClientProjectSession): BeEmptyText? {
      // Non-guests get null without the service being looked up, so they need no service
      // registered.
      if (!session.isGuest) return null
      return getInstance(session).disabledToolwindowAccessPlaceholder
    }
  }
}
