// Stand-in for the protocol library: plain in-memory properties.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

/** A value with change notification; setting an equal value notifies nobody. */
open class Property<T>(defaultValue: T) : IProperty<T> {
  @Volatile private var current: T = defaultValue
  internal val changes = Signal<T>()

  override val change: ISource<T> get() = changes

  override var value: T
    get() = current
    set(newValue) = set(newValue)

  override fun set(newValue: T) {
    synchronized(this) {
      if (current == newValue) return
      current = newValue
    }
    changes.fire(newValue)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    Signal.deliver(handler, current)
  }

  override fun toString(): String = "Property($current)"
}

/** A property that starts without a value; [advise] delivers only once a value is set. */
open class OptProperty<T : Any>() : IOptProperty<T> {
  @Volatile private var current: T? = null
  internal val changes = Signal<T>()

  constructor(defaultValue: T) : this() {
    current = defaultValue
  }

  override val change: ISource<T> get() = changes
  override val valueOrNull: T? get() = current

  override fun set(newValue: T) {
    synchronized(this) {
      if (current == newValue) return
      current = newValue
    }
    changes.fire(newValue)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    current?.let { Signal.deliver(handler, it) }
  }

  override fun toString(): String = "OptProperty(${current ?: "<unset>"})"
}
