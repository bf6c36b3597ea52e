// Stand-in for the IDE platform: a message bus topic's events as a flow.
package com.intellij.util.messages.impl

import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Subscribes the listener [listener] makes while the flow is collected; the listener sends the flow's values. */
fun <L : Any, T> MessageBus.subscribeAsFlow(topic: Topic<L>, listener: ProducerScope<T>.() -> L): Flow<T> = callbackFlow {
  val connection = connect()
  connection.subscribe(topic, listener())
  awaitClose { connection.disconnect() }
}
