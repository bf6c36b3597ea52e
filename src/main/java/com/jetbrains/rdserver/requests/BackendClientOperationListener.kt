package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic

/** Notified around every set of requests a client has the host execute. */
interface BackendClientOperationListener {
  companion object {
    /**
     * Application-level topic that is not broadcast to child buses.
     */
    @Topic.AppLevel
    val TOPIC: Topic<BackendClientOperationListener> = Topic(BackendClientOperationListener::class.java, Topic.BroadcastDirection.NONE)
  }

  /**
   * Paired with [afterClientOperation] for the same session and operation name.
   */
  fun beforeClientOperation(session: ClientAppSession, operationName: String)

  fun afterClientOperation(session: ClientAppSession, operationName: String)
}
