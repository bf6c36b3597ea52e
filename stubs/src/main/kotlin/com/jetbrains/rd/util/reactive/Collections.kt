// Stand-in for the protocol library: plain in-memory viewable map, list and sets.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

/** A map that reports every addition, replacement and removal; advising replays the current entries as additions. */
open class ViewableMap<K, V> : AbstractMutableMap<K, V>(), IMutableViewableMap<K, V> {
  private val storage = LinkedHashMap<K, V>()
  internal val changes = Signal<IViewableMap.Event<K, V>>()

  override val size: Int get() = synchronized(storage) { storage.size }
  override fun containsKey(key: K): Boolean = synchronized(storage) { storage.containsKey(key) }
  override fun get(key: K): V? = synchronized(storage) { storage[key] }

  override fun put(key: K, value: V): V? {
    val old: V?
    val event: IViewableMap.Event<K, V>
    synchronized(storage) {
      val had = storage.containsKey(key)
      old = storage.put(key, value)
      @Suppress("UNCHECKED_CAST")
      event = if (!had) IViewableMap.Event.Add(key, value)
      else if (old == value) return old
      else IViewableMap.Event.Update(key, old as V, value)
    }
    changes.fire(event)
    return old
  }

  override fun remove(key: K): V? {
    val old: V
    synchronized(storage) {
      if (!storage.containsKey(key)) return null
      @Suppress("UNCHECKED_CAST")
      old = storage.remove(key) as V
    }
    changes.fire(IViewableMap.Event.Remove(key, old))
    return old
  }

  override fun clear() {
    for (key in synchronized(storage) { storage.keys.toList() }) remove(key)
  }

  override val entries: MutableSet<MutableMap.MutableEntry<K, V>> = object : AbstractMutableSet<MutableMap.MutableEntry<K, V>>() {
    override val size: Int get() = this@ViewableMap.size

    override fun add(element: MutableMap.MutableEntry<K, V>): Boolean {
      val had = containsKey(element.key)
      val old = put(element.key, element.value)
      return !had || old != element.value
    }

    override fun iterator(): MutableIterator<MutableMap.MutableEntry<K, V>> {
      val snapshot = synchronized(storage) { storage.entries.map { Entry(it.key, it.value) } }.iterator()
      return object : MutableIterator<MutableMap.MutableEntry<K, V>> {
        private var last: Entry? = null
        override fun hasNext(): Boolean = snapshot.hasNext()
        override fun next(): MutableMap.MutableEntry<K, V> = snapshot.next().also { last = it }
        override fun remove() {
          val entry = checkNotNull(last) { "next() was not called" }
          this@ViewableMap.remove(entry.key)
          last = null
        }
      }
    }
  }

  private inner class Entry(override val key: K, override var value: V) : MutableMap.MutableEntry<K, V> {
    override fun setValue(newValue: V): V {
      val old = value
      put(key, newValue)
      value = newValue
      return old
    }

    override fun equals(other: Any?): Boolean = other is Map.Entry<*, *> && other.key == key && other.value == value
    override fun hashCode(): Int = (key?.hashCode() ?: 0) xor (value?.hashCode() ?: 0)
    override fun toString(): String = "$key=$value"
  }

  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    val snapshot = synchronized(storage) { storage.entries.map { it.key to it.value } }
    for ((key, value) in snapshot) Signal.deliver(handler, IViewableMap.Event.Add(key, value))
  }
}

/** A list that reports every insertion, replacement and removal with its index; advising replays the elements as additions. */
open class ViewableList<T> : AbstractMutableList<T>(), IMutableViewableList<T> {
  private val storage = ArrayList<T>()
  internal val changes = Signal<IViewableList.Event<T>>()

  override val size: Int get() = synchronized(storage) { storage.size }
  override fun get(index: Int): T = synchronized(storage) { storage[index] }

  override fun add(index: Int, element: T) {
    synchronized(storage) { storage.add(index, element) }
    changes.fire(IViewableList.Event.Add(index, element))
  }

  override fun removeAt(index: Int): T {
    val old = synchronized(storage) { storage.removeAt(index) }
    changes.fire(IViewableList.Event.Remove(index, old))
    return old
  }

  override fun set(index: Int, element: T): T {
    val old = synchronized(storage) { storage.set(index, element) }
    if (old != element) changes.fire(IViewableList.Event.Update(index, old, element))
    return old
  }

  override fun clear() {
    while (true) {
      val last = synchronized(storage) { storage.size - 1 }
      if (last < 0) return
      removeAt(last)
    }
  }

  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    val snapshot = synchronized(storage) { storage.toList() }
    snapshot.forEachIndexed { index, element -> Signal.deliver(handler, IViewableList.Event.Add(index, element)) }
  }
}

/** A set that reports every addition and removal; advising replays the elements as additions. Safe to use from any thread. */
open class ViewableSet<T> : AbstractMutableSet<T>(), IMutableViewableSet<T> {
  private val storage = LinkedHashSet<T>()
  internal val changes = Signal<IViewableSet.Event<T>>()

  override val size: Int get() = synchronized(storage) { storage.size }
  override fun contains(element: T): Boolean = synchronized(storage) { storage.contains(element) }

  override fun add(element: T): Boolean {
    if (!synchronized(storage) { storage.add(element) }) return false
    changes.fire(IViewableSet.Event(AddRemove.Add, element))
    return true
  }

  override fun remove(element: T): Boolean {
    if (!synchronized(storage) { storage.remove(element) }) return false
    changes.fire(IViewableSet.Event(AddRemove.Remove, element))
    return true
  }

  override fun clear() {
    for (element in synchronized(storage) { storage.toList() }) remove(element)
  }

  override fun iterator(): MutableIterator<T> {
    val snapshot = synchronized(storage) { storage.toList() }.iterator()
    return object : MutableIterator<T> {
      private var last: Any? = NONE
      override fun hasNext(): Boolean = snapshot.hasNext()
      override fun next(): T = snapshot.next().also { last = it }
      override fun remove() {
        check(last !== NONE) { "next() was not called" }
        @Suppress("UNCHECKED_CAST")
        this@ViewableSet.remove(last as T)
        last = NONE
      }
    }
  }

  override fun advise(lifetime: Lifetime, handler: (IViewableSet.Event<T>) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    val snapshot = synchronized(storage) { storage.toList() }
    for (element in snapshot) Signal.deliver(handler, IViewableSet.Event(AddRemove.Add, element))
  }

  private companion object {
    val NONE = Any()
  }
}

/** A viewable set meant to be shared between threads. */
open class ConcurrentViewableSet<T> : ViewableSet<T>()
