// Stand-in for the IDE platform: topics whose events the backend sends to the frontend of the current client.
package com.intellij.platform.rpc.topics

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class ApplicationRemoteTopic<E : Any>(val id: String) {
  private class Subscription<E>(val clientId: ClientId, val listener: (E) -> Unit)

  private val subscriptions = CopyOnWriteArrayList<Subscription<E>>()

  /** The frontend of [clientId] hears the topic's events while [lifetime] lasts. */
  fun subscribe(lifetime: Lifetime, clientId: ClientId, listener: (E) -> Unit) {
    val subscription = Subscription(clientId, listener)
    subscriptions.add(subscription)
    lifetime.onTermination { subscriptions.remove(subscription) }
  }

  internal fun deliver(event: E) = subscriptions.filter { it.clientId == ClientId.current }.forEach { it.listener(event) }
}

/** Sends the event to the frontend of the client the code runs for. */
fun <E : Any> sendToClient(topic: ApplicationRemoteTopic<E>, event: E) = topic.deliver(event)
