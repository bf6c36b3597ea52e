package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

/** Notified when a batch of a client's requests starts; [lifetime] ends when the batch has run. */
fun interface BackendRequestsListener {
  companion object {
    @Topic.AppLevel
    val TOPIC: Topic<BackendRequestsListener> = Topic(BackendRequestsListener::class.java, Topic.BroadcastDirection.NONE)
  }

  /**
   * Subscribers can tie cleanup to [lifetime], which ends once the batch has run.
   */
  fun requestExecuted(session: ClientAppSession, lifetime: Lifetime)
}
