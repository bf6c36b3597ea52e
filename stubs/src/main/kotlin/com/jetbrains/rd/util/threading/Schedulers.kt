// Stand-in for the protocol library: schedulers.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.LogLevel
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.reactive.IScheduler
import kotlinx.coroutines.CoroutineDispatcher
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.EmptyCoroutineContext

/** Runs each action at once on the calling thread. */
object SynchronousScheduler : IScheduler {
  override fun queue(action: () -> Unit) = action()
  override val isActive: Boolean get() = true
  override fun assertThread(debugInfo: Any?) {}

  /** Nothing is ever left queued. */
  override fun flush() {}

  override fun toString(): String = "SynchronousScheduler"
}

/** A scheduler that runs its actions on this dispatcher. */
val CoroutineDispatcher.asRdScheduler: IScheduler
  get() = DispatcherScheduler.of(this)

private class DispatcherScheduler(private val dispatcher: CoroutineDispatcher) : IScheduler {
  private val depth = ThreadLocal.withInitial { 0 }
  private val lock = Object()
  private var pending = 0

  override fun queue(action: () -> Unit) {
    synchronized(lock) { pending++ }
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {
      depth.set(depth.get() + 1)
      try {
        action()
      }
      catch (e: Exception) {
        LOG.log(LogLevel.Error, "Action failed on $this", e)
      }
      finally {
        depth.set(depth.get() - 1)
        synchronized(lock) {
          pending--
          lock.notifyAll()
        }
      }
    })
  }

  override val isActive: Boolean get() = depth.get() > 0

  override fun flush() {
    // From inside one of its own actions there is nothing to wait for without deadlocking.
    if (isActive) return
    synchronized(lock) {
      while (pending > 0) lock.wait()
    }
  }

  override fun toString(): String = "Scheduler($dispatcher)"

  companion object {
    private val LOG = getLogger(DispatcherScheduler::class)
    private val cache = ConcurrentHashMap<CoroutineDispatcher, DispatcherScheduler>()

    fun of(dispatcher: CoroutineDispatcher): DispatcherScheduler = cache.computeIfAbsent(dispatcher) { DispatcherScheduler(it) }
  }
}
