// Stand-in for the protocol library: helper functions over reactive sources, properties and lists.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlin.reflect.KMutableProperty1
import com.jetbrains.rd.util.usingTrueFlag as usingTrueFlagOf

fun ISignal<Unit>.fire() = fire(Unit)

/** Delivers values until [handler] returns true or [lifetime] ends. */
fun <T> ISource<T>.adviseUntil(lifetime: Lifetime, handler: (T) -> Boolean) {
  if (lifetime.isNotAlive) return
  val subscription = lifetime.createNested()
  advise(subscription) { value ->
    if (subscription.isAlive && handler(value)) subscription.terminate()
  }
}

/** Delivers only the first value. */
fun <T> ISource<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) {
  adviseUntil(lifetime) { value ->
    handler(value)
    true
  }
}

/** Delivers each value together with the one before it (none for the first). */
fun <T> ISource<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev: Maybe<T> = Maybe.None
  advise(lifetime) { value ->
    val before = prev
    prev = Maybe.Just(value)
    handler(before, value)
  }
}

/** Delivers the values that are not null. */
fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) {
  advise(lifetime) { value -> if (value != null) handler(value) }
}

/** Each time the value becomes true, runs [action] with a lifetime that ends when it becomes false again. */
fun ISource<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) {
  if (lifetime.isNotAlive) return
  val lifetimes = SequentialLifetimes(lifetime)
  advise(lifetime) { value ->
    if (value) action(lifetimes.next()) else lifetimes.terminateCurrent()
  }
}

/** Gives each non-null value a lifetime that ends with the next value. */
fun <T : Any> ISource<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
  if (lifetime.isNotAlive) return
  val lifetimes = SequentialLifetimes(lifetime)
  advise(lifetime) { value ->
    if (value == null) lifetimes.terminateCurrent() else handler(lifetimes.next(), value)
  }
}

/** Sets every value into [target]. */
fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: IMutablePropertyBase<in T>) {
  advise(lifetime) { target.set(it) }
}

/** Sets every value, converted, into [target]. */
fun <TSrc, TDst> ISource<TSrc>.flowInto(lifetime: Lifetime, target: IMutablePropertyBase<in TDst>, converter: (TSrc) -> TDst) {
  advise(lifetime) { target.set(converter(it)) }
}

/** Keeps [target] equal to this list with each element converted: it is cleared first, then follows every change. */
fun <TSrc, TDst> IViewableList<TSrc>.flowInto(lifetime: Lifetime, target: MutableList<TDst>, converter: (TSrc) -> TDst) {
  if (lifetime.isNotAlive) return
  target.clear()
  advise(lifetime) { event ->
    when (event) {
      is IViewableList.Event.Add -> target.add(event.index, converter(event.newValue))
      is IViewableList.Event.Update -> target[event.index] = converter(event.newValue)
      is IViewableList.Event.Remove -> target.removeAt(event.index)
    }
  }
}

/** A read-only view of this property with every value passed through [transform]. */
fun <T, R> IPropertyView<T>.map(transform: (T) -> R): IPropertyView<R> {
  val source = this
  return object : IPropertyView<R> {
    override val value: R get() = transform(source.value)
    override val change: ISource<R> = object : ISource<R> {
      override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.change.advise(lifetime) { handler(transform(it)) }
    }

    override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.advise(lifetime) { handler(transform(it)) }
  }
}

fun <T : Any> IOptPropertyView<T>.valueOrDefault(default: T): T = valueOrNull ?: default

fun <T : Any> IOptPropertyView<T>.getValueOrThrow(): T = valueOrNull ?: throw IllegalStateException("Property has no value: $this")

/** Sets the Boolean [flag] of this object to true while [action] runs, then back to its old value. */
inline fun <T, R> T.usingTrueFlag(flag: KMutableProperty1<T, Boolean>, action: () -> R): R = usingTrueFlagOf(flag, action)
