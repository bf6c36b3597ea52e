// Stand-in for the protocol library: plain in-memory signals.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.LogLevel
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

/** Delivers each fired value to the handlers whose lifetimes are still alive, in the order they were advised. */
open class Signal<T> : ISignal<T> {
  private class Listener<T>(val handler: (T) -> Unit) {
    @Volatile var active = true
  }

  private val listeners = CopyOnWriteArrayList<Listener<T>>()

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    val listener = Listener(handler)
    listeners.add(listener)
    val registered = lifetime.onTerminationIfAlive {
      listener.active = false
      listeners.remove(listener)
    }
    if (!registered) {
      listener.active = false
      listeners.remove(listener)
    }
  }

  /** When set, each fire goes through it: it gets the value and the delivery to run. */
  internal var interceptor: ((T, () -> Unit) -> Unit)? = null

  override fun fire(value: T) {
    val around = interceptor
    if (around == null) deliverAll(value) else around(value) { deliverAll(value) }
  }

  private fun deliverAll(value: T) {
    for (listener in listeners) {
      if (listener.active) deliver(listener.handler, value)
    }
  }

  internal val hasListeners: Boolean get() = listeners.isNotEmpty()

  companion object {
    private val LOG = getLogger(Signal::class)

    internal fun <T> deliver(handler: (T) -> Unit, value: T) {
      try {
        handler(value)
      }
      catch (e: Exception) {
        LOG.log(LogLevel.Error, "Handler failed on $value", e)
      }
    }
  }
}
