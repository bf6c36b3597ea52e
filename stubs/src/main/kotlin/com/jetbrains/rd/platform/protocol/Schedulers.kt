// Stand-in for the protocol library's IDE integration: the event dispatch thread as the protocol's scheduler.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import java.awt.EventQueue
import java.util.concurrent.Executors

object EdtScheduler : IScheduler {
  override fun queue(action: () -> Unit) = EventQueue.invokeLater(action)

  override val isActive: Boolean get() = EventQueue.isDispatchThread()

  override fun flush() {
    if (!isActive) EventQueue.invokeAndWait {}
  }

  /** Runs on the event dispatch thread whatever dialog is open; no modality holds work back here, so it is this scheduler. */
  val AnyModalityDispatcher: IScheduler get() = this
}

/** The dispatcher behind a protocol scheduler, with its own thread for background work. */
class RdDispatcher internal constructor(val scheduler: IScheduler) {
  val backgroundScheduler: IScheduler = object : IScheduler {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "Protocol background").apply { isDaemon = true } }
    private val thread = ThreadLocal.withInitial { false }

    override fun queue(action: () -> Unit) {
      executor.execute {
        thread.set(true)
        action()
      }
    }

    override val isActive: Boolean get() = thread.get()

    override fun flush() {
      executor.submit {}.get()
    }
  }

  /** The models here may be used from any thread, so there is nothing to allow. */
  fun allowBackgroundThreadAndSuppressPumping(lifetime: Lifetime) {}
}

private val dispatchers = java.util.WeakHashMap<IScheduler, RdDispatcher>()

val IScheduler.asRdDispatcher: RdDispatcher get() = synchronized(dispatchers) { dispatchers.getOrPut(this) { RdDispatcher(this) } }
