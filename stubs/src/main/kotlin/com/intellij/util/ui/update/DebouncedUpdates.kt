// Stand-in for the IDE platform: coroutine queues that run the latest (or all) queued values after a quiet period.
package com.intellij.util.ui.update

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration

interface UpdateQueue<T> {
  fun queue(value: T)
}

object DebouncedUpdates {
  fun <T> forScope(scope: CoroutineScope, name: String, delay: Duration): Builder<T> = Builder(scope, name, delay, EmptyCoroutineContext)

  /** For updates that carry no value. */
  @JvmName("forScopeOfUnit")
  fun forScope(scope: CoroutineScope, name: String, delay: Duration): Builder<Unit> = Builder(scope, name, delay, EmptyCoroutineContext)

  class Builder<T> internal constructor(
    private val scope: CoroutineScope,
    private val name: String,
    private val delay: Duration,
    private val context: CoroutineContext,
  ) {
    fun withContext(context: CoroutineContext): Builder<T> = Builder(scope, name, delay, this.context + context)

    /** Each run gets the last value queued during the quiet period. */
    fun runLatest(block: suspend (T) -> Unit): UpdateQueue<T> = runBatched { block(it.last()) }

    /** Each run gets every value queued during the quiet period, in order. */
    fun runBatched(block: suspend (List<T>) -> Unit): UpdateQueue<T> {
      val channel = Channel<T>(Channel.UNLIMITED)
      scope.launch {
        while (true) {
          val batch = mutableListOf(channel.receive())
          delay(delay)
          while (true) batch += channel.tryReceive().getOrNull() ?: break
          withContext(context) { block(batch) }
        }
      }
      return object : UpdateQueue<T> {
        override fun queue(value: T) {
          channel.trySend(value)
        }

        override fun toString() = name
      }
    }
  }
}
