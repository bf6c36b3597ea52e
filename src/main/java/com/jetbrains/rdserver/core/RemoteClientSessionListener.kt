package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Events of remote client sessions, in the order they happen: before and after an app session is
 * initialized, the same for each of its project sessions, and before each session is destroyed. The
 * lifetimes end when the session does.
 */
interface RemoteClientSessionListener {
  /**
   * Every method has an empty default, so a listener overrides only the events it needs.
   */
  fun beforeAppSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {}

  fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {}

  fun beforeAppSessionDestroyed(session: ClientAppSession) {}

  fun beforeProjectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {}

  fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {}

  fun beforeProjectSessionDestroyed(session: ClientProjectSession) {}

  companion object {
    /**
     * Published on the application bus only: with BroadcastDirection.NONE, project buses never
     * hear these events.
     */
    @JvmField
    @Topic.AppLevel
    val TOPIC: Topic<RemoteClientSessionListener> = Topic(RemoteClientSessionListener::class.java, Topic.BroadcastDirection.NONE)
  }
}
