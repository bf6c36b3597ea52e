// Stand-in for the protocol library: the reactive fields of protocol models (properties, signals, maps, lists, sets, intern roots).
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdReactiveBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.util.reactive.IAsyncSignal
import com.jetbrains.rd.util.reactive.IMutableViewableList
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IMutableViewableSet
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.ViewableSet
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible

/** A model property that always has a value. */
class RdProperty<T> private constructor(private val impl: Property<T>) : RdReactiveBase(), IProperty<T> by impl {
  constructor(defaultValue: T) : this(Property(defaultValue))

  init {
    attachValue(impl.value)
    impl.changes.interceptor = { value, deliver ->
      attachValue(value)
      localChange(deliver)
    }
  }

  override fun deepClone(): RdProperty<T> = RdProperty(impl.value.deepClonePolymorphic())

  override fun copyStateTo(target: RdReactiveBase) {
    @Suppress("UNCHECKED_CAST")
    (target as? RdProperty<T>)?.set(impl.value.deepClonePolymorphic())
  }

  override fun toString(): String = "RdProperty(${impl.value})"
}

/** A model property that has no value until one is set. */
open class RdOptionalProperty<T : Any> private constructor(private val impl: OptProperty<T>) : RdReactiveBase(), IOptProperty<T> by impl {
  constructor() : this(OptProperty())
  constructor(defaultValue: T) : this(OptProperty(defaultValue))

  init {
    attachValue(impl.valueOrNull)
    impl.changes.interceptor = { value, deliver ->
      attachValue(value)
      localChange(deliver)
    }
  }

  override fun deepClone(): RdOptionalProperty<T> = RdOptionalProperty<T>().also { clone -> impl.valueOrNull?.let { clone.set(it.deepClonePolymorphic()) } }

  override fun copyStateTo(target: RdReactiveBase) {
    @Suppress("UNCHECKED_CAST")
    impl.valueOrNull?.let { (target as? RdOptionalProperty<T>)?.set(it.deepClonePolymorphic()) }
  }

  override fun toString(): String = "RdOptionalProperty(${impl.valueOrNull ?: "<unset>"})"
}

/** A model signal; it may be fired and advised from any thread. */
class RdSignal<T> private constructor(private val impl: Signal<T>) : RdReactiveBase(), IAsyncSignal<T>, ISignal<T> by impl {
  constructor() : this(Signal())

  init {
    impl.interceptor = { _, deliver -> localChange(deliver) }
  }

  /** The other side gets the value as it was when fired, as the wire carries it then. */
  override fun fire(value: T) = impl.fire(value.asSent())

  override fun deepClone(): RdSignal<T> = RdSignal()

  override fun toString(): String = "RdSignal"
}

/** A model map; entries keep their insertion order. */
class RdMap<K, V> private constructor(private val impl: ViewableMap<K, V>) : RdReactiveBase(), IMutableViewableMap<K, V> by impl {
  constructor() : this(ViewableMap())

  init {
    impl.changes.interceptor = { event, deliver ->
      if (event !is IViewableMap.Event.Remove) attachValue(event.newValueOpt)
      localChange(deliver)
    }
  }

  override fun deepClone(): RdMap<K, V> = RdMap<K, V>().also { copyStateTo(it) }

  override fun copyStateTo(target: RdReactiveBase) {
    @Suppress("UNCHECKED_CAST")
    val map = target as? RdMap<K, V> ?: return
    for ((key, value) in impl.entries.toList()) map[key] = value.deepClonePolymorphic()
  }

  override fun toString(): String = "RdMap${impl.entries.toList()}"
}

/** A model list. */
class RdList<T> private constructor(private val impl: ViewableList<T>) : RdReactiveBase(), IMutableViewableList<T> by impl {
  constructor() : this(ViewableList())

  init {
    impl.changes.interceptor = { event, deliver ->
      when (event) {
        is IViewableList.Event.Add -> attachValue(event.newValue)
        is IViewableList.Event.Update -> attachValue(event.newValue)
        is IViewableList.Event.Remove -> {}
      }
      localChange(deliver)
    }
  }

  override fun deepClone(): RdList<T> = RdList<T>().also { copyStateTo(it) }

  override fun copyStateTo(target: RdReactiveBase) {
    @Suppress("UNCHECKED_CAST")
    val list = target as? RdList<T> ?: return
    list.clear()
    list.addAll(impl.toList().map { it.deepClonePolymorphic() })
  }

  override fun toString(): String = "RdList${impl.toList()}"
}

/** A model set. */
class RdSet<T> private constructor(private val impl: ViewableSet<T>) : RdReactiveBase(), IMutableViewableSet<T> by impl {
  constructor() : this(ViewableSet())

  init {
    impl.changes.interceptor = { event, deliver ->
      if (event.kind == AddRemove.Add) attachValue(event.value)
      localChange(deliver)
    }
  }

  override fun deepClone(): RdSet<T> = RdSet<T>().also { copyStateTo(it) }

  override fun copyStateTo(target: RdReactiveBase) {
    @Suppress("UNCHECKED_CAST")
    val set = target as? RdSet<T> ?: return
    set.addAll(impl.toList().map { it.deepClonePolymorphic() })
  }

  override fun toString(): String = "RdSet${impl.toList()}"
}

/** Gives equal values one small id, so that models can refer to a value by its id. */
class InternRoot : RdReactiveBase() {
  private val ids = HashMap<Any, Int>()
  private val values = ArrayList<Any>()

  fun intern(value: Any): Int = synchronized(ids) {
    ids.getOrPut(value) {
      values.add(value)
      values.size - 1
    }
  }

  fun unIntern(id: Int): Any = synchronized(ids) { values[id] }

  override fun deepClone(): InternRoot = InternRoot().also { copyStateTo(it) }

  override fun copyStateTo(target: RdReactiveBase) {
    val root = target as? InternRoot ?: return
    synchronized(ids) { values.toList() }.forEach { root.intern(it) }
  }
}

/** A value as the wire carries it: lists in it, also within data classes, are copies; models and other values stay themselves. */
@Suppress("UNCHECKED_CAST")
private fun <T> T.asSent(): T {
  val value: Any = this ?: return this
  val type = value::class
  return when {
    value is RdBindableBase -> this
    value is List<*> -> value.map { it.asSent() } as T
    value.javaClass.getAnnotation(Metadata::class.java)?.kind == 1 && type.isData && type.objectInstance == null -> {
      val constructor = type.primaryConstructor!!.apply { isAccessible = true }
      val properties = type.memberProperties.associateBy { it.name }
      constructor.call(*constructor.parameters.map { p -> properties.getValue(p.name!!).apply { isAccessible = true }.getter.call(value).asSent() }.toTypedArray()) as T
    }
    else -> this
  }
}
