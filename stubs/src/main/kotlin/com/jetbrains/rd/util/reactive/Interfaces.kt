// Stand-in for the protocol library: the reactive interfaces (sources, signals, properties, viewable collections, schedulers).
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.LogLevel
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive

/** Runs queued actions on the thread or pool it stands for. */
interface IScheduler {
  fun queue(action: () -> Unit)

  /** True on the thread (or in the task) this scheduler runs its actions on. */
  val isActive: Boolean

  /** Reports an error when called outside this scheduler. */
  fun assertThread(debugInfo: Any? = null) {
    if (!isActive) {
      getLogger(IScheduler::class).log(LogLevel.Error, "Wrong thread for $this: ${Thread.currentThread().name}" +
                                                      (debugInfo?.let { " ($it)" } ?: ""), null)
    }
  }

  /** Waits until the actions queued so far have run. */
  fun flush()
}

/** Something that delivers values to handlers advised with a lifetime, until that lifetime ends. */
interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)

  /** Like [advise], with each value handed over to [scheduler]. */
  fun adviseOn(lifetime: Lifetime, scheduler: IScheduler, handler: (T) -> Unit) {
    advise(lifetime) { value -> scheduler.queue { if (lifetime.isAlive) handler(value) } }
  }
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

/** A signal that may be fired and advised from any thread. */
interface IAsyncSignal<T> : ISignal<T>

/** The common part of plain and optional properties: [advise] sees the current value and every later change. */
interface IPropertyBase<out T> : ISource<T> {
  /** Only the later changes, without the current value. */
  val change: ISource<T>

  /** Gives each value a lifetime of its own that ends when the value changes or [lifetime] ends. */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    if (lifetime.isNotAlive) return
    val lifetimes = SequentialLifetimes(lifetime)
    advise(lifetime) { value -> handler(lifetimes.next(), value) }
  }
}

interface IPropertyView<out T> : IPropertyBase<T> {
  val value: T
}

interface IMutablePropertyBase<T> : IPropertyBase<T> {
  fun set(newValue: T)
}

interface IProperty<T> : IPropertyView<T>, IMutablePropertyBase<T> {
  override var value: T
}

/** A property that may have no value yet; [advise] delivers nothing until it is set. */
interface IOptPropertyView<out T : Any> : IPropertyBase<T> {
  val valueOrNull: T?
  val hasValue: Boolean get() = valueOrNull != null
  val value: T get() = valueOrNull ?: throw IllegalStateException("Property has no value: $this")
}

interface IOptProperty<T : Any> : IOptPropertyView<T>, IMutablePropertyBase<T>

enum class AddRemove { Add, Remove }

interface IViewableMap<K, V> : Map<K, V>, ISource<IViewableMap.Event<K, V>> {
  sealed class Event<K, V>(val key: K) {
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key)
    class Update<K, V>(key: K, val oldValue: V, val newValue: V) : Event<K, V>(key)
    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key)

    val newValueOpt: V? get() = when (this) {
      is Add -> newValue
      is Update -> newValue
      is Remove -> null
    }

    val oldValueOpt: V? get() = when (this) {
      is Add -> null
      is Update -> oldValue
      is Remove -> oldValue
    }

    override fun toString(): String = "${javaClass.simpleName}($key: $oldValueOpt -> $newValueOpt)"
  }

  /** Gives each entry a lifetime that ends when the entry is removed or replaced, or [lifetime] ends. */
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    if (lifetime.isNotAlive) return
    val entries = HashMap<K, LifetimeDefinition>()
    advise(lifetime) { event ->
      val old = synchronized(entries) { entries.remove(event.key) }
      old?.terminate()
      val newValue = when (event) {
        is Event.Add -> event.newValue
        is Event.Update -> event.newValue
        is Event.Remove -> return@advise
      }
      val entryLifetime = lifetime.createNested()
      synchronized(entries) { entries[event.key] = entryLifetime }
      handler(entryLifetime, event.key, newValue)
    }
  }

  /** Reports additions and removals; a replaced value comes as a removal and then an addition. */
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) {
    advise(lifetime) { event ->
      when (event) {
        is Event.Add -> handler(AddRemove.Add, event.key, event.newValue)
        is Event.Update -> {
          handler(AddRemove.Remove, event.key, event.oldValue)
          handler(AddRemove.Add, event.key, event.newValue)
        }
        is Event.Remove -> handler(AddRemove.Remove, event.key, event.oldValue)
      }
    }
  }
}

interface IMutableViewableMap<K, V> : MutableMap<K, V>, IViewableMap<K, V>

interface IViewableList<T> : List<T>, ISource<IViewableList.Event<T>> {
  sealed class Event<T>(val index: Int) {
    class Add<T>(index: Int, val newValue: T) : Event<T>(index)
    class Update<T>(index: Int, val oldValue: T, val newValue: T) : Event<T>(index)
    class Remove<T>(index: Int, val oldValue: T) : Event<T>(index)

    val newValueOpt: T? get() = when (this) {
      is Add -> newValue
      is Update -> newValue
      is Remove -> null
    }

    override fun toString(): String = "${javaClass.simpleName}[$index]"
  }

  /** Gives each element a lifetime that ends when the element is removed or replaced, or [lifetime] ends. */
  fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) {
    if (lifetime.isNotAlive) return
    val elements = ArrayList<LifetimeDefinition>()
    advise(lifetime) { event ->
      when (event) {
        is Event.Add -> {
          val elementLifetime = lifetime.createNested()
          synchronized(elements) { elements.add(event.index, elementLifetime) }
          handler(elementLifetime, event.index, event.newValue)
        }
        is Event.Update -> {
          val elementLifetime = lifetime.createNested()
          val old = synchronized(elements) { elements.set(event.index, elementLifetime) }
          old.terminate()
          handler(elementLifetime, event.index, event.newValue)
        }
        is Event.Remove -> synchronized(elements) { elements.removeAt(event.index) }.terminate()
      }
    }
  }

  /** Reports additions and removals with their index; a replaced element comes as a removal and then an addition. */
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit) {
    advise(lifetime) { event ->
      when (event) {
        is Event.Add -> handler(AddRemove.Add, event.index, event.newValue)
        is Event.Update -> {
          handler(AddRemove.Remove, event.index, event.oldValue)
          handler(AddRemove.Add, event.index, event.newValue)
        }
        is Event.Remove -> handler(AddRemove.Remove, event.index, event.oldValue)
      }
    }
  }
}

interface IMutableViewableList<T> : MutableList<T>, IViewableList<T>

interface IViewableSet<T> : Set<T>, ISource<IViewableSet.Event<T>> {
  class Event<T>(val kind: AddRemove, val value: T) {
    override fun toString(): String = "$kind($value)"
  }

  /** Gives each element a lifetime that ends when the element is removed or [lifetime] ends. */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    if (lifetime.isNotAlive) return
    val elements = HashMap<T, LifetimeDefinition>()
    advise(lifetime) { event ->
      when (event.kind) {
        AddRemove.Add -> {
          val elementLifetime = lifetime.createNested()
          synchronized(elements) { elements.put(event.value, elementLifetime) }?.terminate()
          handler(elementLifetime, event.value)
        }
        AddRemove.Remove -> synchronized(elements) { elements.remove(event.value) }?.terminate()
      }
    }
  }
}

interface IMutableViewableSet<T> : MutableSet<T>, IViewableSet<T>
