// Stand-in for the protocol library: coroutine helpers bound to lifetimes and reactive sources.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.ISource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Starts a coroutine that is cancelled when this lifetime ends. */
fun Lifetime.launch(
  context: CoroutineContext = EmptyCoroutineContext,
  start: CoroutineStart = CoroutineStart.DEFAULT,
  action: suspend CoroutineScope.() -> Unit,
): Job = coroutineScope.launch(context, start, action)

/** Starts a coroutine with a result; it is cancelled when this lifetime ends. */
fun <T> Lifetime.async(
  context: CoroutineContext = EmptyCoroutineContext,
  start: CoroutineStart = CoroutineStart.DEFAULT,
  action: suspend CoroutineScope.() -> T,
): Deferred<T> = coroutineScope.async(context, start, action)

/** Runs [action] in a scope with a lifetime that ends when the scope completes (its children too), fails or is cancelled. */
suspend fun <T> withLifetime(action: suspend CoroutineScope.(Lifetime) -> T): T {
  val lifetime = LifetimeDefinition()
  try {
    return coroutineScope { action(lifetime) }
  }
  finally {
    lifetime.terminate()
  }
}

/** Suspends until this source delivers a value that meets [condition] and returns it. */
suspend fun <T> ISource<T>.nextValue(lifetime: Lifetime = Lifetime.Eternal, condition: (T) -> Boolean = { true }): T =
  suspendCancellableCoroutine { continuation ->
    val subscription = lifetime.createNested()
    if (subscription.isNotAlive) {
      continuation.resumeWithException(CancellationException("Lifetime is terminated: $lifetime"))
      return@suspendCancellableCoroutine
    }
    subscription.onTermination {
      if (continuation.isActive) continuation.cancel(CancellationException("Lifetime is terminated: $lifetime"))
    }
    continuation.invokeOnCancellation { subscription.terminate() }
    advise(subscription) { value ->
      if (continuation.isActive && condition(value)) {
        continuation.resume(value)
        subscription.terminate()
      }
    }
  }

/** Suspends until this source delivers true. */
suspend fun ISource<Boolean>.nextTrueValue(lifetime: Lifetime = Lifetime.Eternal): Boolean = nextValue(lifetime) { it }

/** A coroutine dispatcher that runs its work through this scheduler. */
val IScheduler.asCoroutineDispatcher: CoroutineDispatcher
  get() = SchedulerDispatcher.of(this)

private class SchedulerDispatcher(private val scheduler: IScheduler) : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext): Boolean = !scheduler.isActive
  override fun dispatch(context: CoroutineContext, block: Runnable) = scheduler.queue { block.run() }
  override fun toString(): String = "Dispatcher($scheduler)"

  companion object {
    private val cache = ConcurrentHashMap<IScheduler, SchedulerDispatcher>()

    fun of(scheduler: IScheduler): SchedulerDispatcher = cache.computeIfAbsent(scheduler) { SchedulerDispatcher(it) }
  }
}
