// Stand-in for the protocol library: a thread-local property delegate.
package com.jetbrains.rd.util.reflection

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property whose value is kept per thread, starting from [initial] on each thread. */
fun <T> threadLocal(initial: () -> T): ReadWriteProperty<Any?, T> = object : ReadWriteProperty<Any?, T> {
  private val storage = ThreadLocal.withInitial(initial)

  override fun getValue(thisRef: Any?, property: KProperty<*>): T = storage.get()

  override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = storage.set(value)
}
