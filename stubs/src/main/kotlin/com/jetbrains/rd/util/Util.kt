// Stand-in for the protocol library: small general helpers (boxes, optional values, map and set helpers).
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlin.reflect.KMutableProperty1

/** A mutable box around one value. */
data class Boxed<T>(var value: T)

/** A value that may be absent; unlike a nullable, it can hold null as a value. */
sealed class Maybe<out T> {
  object None : Maybe<Nothing>() {
    override fun toString(): String = "None"
  }

  data class Just<out T>(val value: T) : Maybe<T>()

  val hasValue: Boolean get() = this is Just
  val asNullable: T? get() = (this as? Just)?.value
}

/** Sets the Boolean [flag] of this object to true while [action] runs, then back to its old value. */
inline fun <T, R> T.usingTrueFlag(flag: KMutableProperty1<T, Boolean>, action: () -> R): R {
  val old = flag.get(this)
  flag.set(this, true)
  try {
    return action()
  }
  finally {
    flag.set(this, old)
  }
}

/** Puts [key] to [value] for as long as [lifetime] lives; a key that is already present is an error. */
fun <K, V> MutableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
  lifetime.bracketIfAlive({
    if (this is ConcurrentMap<K, V>) require(putIfAbsent(key, value) == null) { "Key is already present: $key" }
    else {
      require(!containsKey(key)) { "Key is already present: $key" }
      put(key, value)
    }
  }, {
    remove(key)
  })
}

/** Adds [value] for as long as [lifetime] lives; a value that is already present is an error. */
fun <T> MutableSet<T>.addUnique(lifetime: Lifetime, value: T) {
  lifetime.bracketIfAlive({
    require(add(value)) { "Value is already present: $value" }
  }, {
    remove(value)
  })
}

/** Returns the value for [key], creating and storing it first when absent (atomically on concurrent maps). */
fun <K, V> MutableMap<K, V>.getOrCreate(key: K, create: (K) -> V): V {
  if (this is ConcurrentMap<K, V>) return computeIfAbsent(key) { create(it) }
  return getOrPut(key) { create(key) }
}

fun <K, V> concurrentMapOf(): ConcurrentHashMap<K, V> = ConcurrentHashMap()
