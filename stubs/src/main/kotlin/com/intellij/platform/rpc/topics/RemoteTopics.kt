// Stand-in for the IDE platform: topics over which the backend sends events to its frontends.
package com.intellij.platform.rpc.topics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/** Events of one kind that the backend sends to frontends; a frontend hears those sent to its client. */
class ApplicationRemoteTopic<E : Any>(val id: String) {
  private val listeners = CopyOnWriteArrayList<Pair<ClientId, (E) -> Unit>>()

  /** Subscribes a frontend, the one of [clientId], until [disposable] is disposed. */
  fun subscribe(clientId: ClientId, disposable: Disposable, listener: (E) -> Unit) {
    val entry = clientId to listener
    listeners.add(entry)
    Disposer.register(disposable) { listeners.remove(entry) }
  }

  internal fun deliver(clientId: ClientId, event: E) = listeners.filter { it.first == clientId }.forEach { it.second(event) }
}

/** Sends the event to the frontend of the current client. */
fun <E : Any> ApplicationRemoteTopic<E>.sendToClient(event: E) = deliver(ClientId.current, event)
