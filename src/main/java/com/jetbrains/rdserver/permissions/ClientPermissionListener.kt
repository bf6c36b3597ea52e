/*
 * Listeners subscribe to the application-level topic; publishers pass the session with its old and
 * new models.
 */
package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic

/**
 * Told when the permissions of a client change.
 */
interface ClientPermissionListener {
  fun permissionsChanged(session: ClientAppSession, old: PermissionModel, new: PermissionModel)

  companion object {
    // NONE keeps each event on the bus it is published to.
    @JvmField
    @Topic.AppLevel
    val TOPIC: Topic<ClientPermissionListener> = Topic(ClientPermissionListener::class.java, Topic.BroadcastDirection.NONE)
  }
}
