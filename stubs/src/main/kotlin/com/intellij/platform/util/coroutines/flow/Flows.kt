// Stand-in for the IDE platform: flow helpers.
package com.intellij.platform.util.coroutines.flow

import kotlin.time.Duration
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/** The values in batches: a batch starts with a value and takes what comes within [duration] after it. */
fun <T> Flow<T>.debounceBatch(duration: Duration): Flow<List<T>> = flow {
  coroutineScope {
    val channel = Channel<T>(Channel.UNLIMITED)
    launch { collect { channel.send(it) }; channel.close() }
    while (true) {
      val batch = mutableListOf(channel.receiveCatching().getOrNull() ?: break)
      delay(duration)
      while (true) batch += channel.tryReceive().getOrNull() ?: break
      emit(batch)
    }
  }
}

/** Each value with the one before it (none before the first), through [transform]. */
fun <T, R> Flow<T>.zipWithNext(transform: suspend (T?, T) -> R): Flow<R> = flow {
  var previous: T? = null
  collect { value ->
    emit(transform(previous, value))
    previous = value
  }
}
