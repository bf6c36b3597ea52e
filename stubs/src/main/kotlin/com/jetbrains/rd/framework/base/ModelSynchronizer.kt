// Stand-in for the protocol library: keeps a copy of a model in step with the original, one way only.
package com.jetbrains.rd.framework.base

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSet
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.IPropertyBase
import com.jetbrains.rd.util.reactive.IViewableList

/**
 * Until a lifetime ends, makes every change of a model (or of one of its reactive fields) on a copy of
 * the same shape. Changes of the copy never reach the original, and calls are not forwarded.
 */
@Suppress("UNCHECKED_CAST")
class ModelSynchronizer {
  fun synchronizePolymorphic(lifetime: Lifetime, from: Any?, to: Any?) {
    if (lifetime.isNotAlive || from == null || to == null || from === to) return
    when {
      from is RdProperty<*> && to is RdProperty<*> ->
        synchronizeValue(lifetime, from, { (to as RdProperty<Any?>).set(it) }, { to.value })
      from is RdOptionalProperty<*> && to is RdOptionalProperty<*> ->
        synchronizeValue(lifetime, from, { (to as RdOptionalProperty<Any>).set(it!!) }, { to.valueOrNull })
      from is RdSignal<*> && to is RdSignal<*> -> (from as RdSignal<Any?>).advise(lifetime) { (to as RdSignal<Any?>).fire(it) }
      from is RdList<*> && to is RdList<*> -> synchronizeList(lifetime, from as RdList<Any?>, to as RdList<Any?>)
      from is RdMap<*, *> && to is RdMap<*, *> -> synchronizeMap(lifetime, from as RdMap<Any?, Any?>, to as RdMap<Any?, Any?>)
      from is RdSet<*> && to is RdSet<*> -> synchronizeSet(lifetime, from as RdSet<Any?>, to as RdSet<Any?>)
      from is RdCall<*, *> -> {}
      from is RdBindableBase && to is RdBindableBase -> synchronizeChildren(lifetime, from, to)
      from is List<*> && to is List<*> -> from.zip(to).forEach { (f, t) -> synchronizePolymorphic(lifetime, f, t) }
    }
  }

  /** The first value keeps the model the copy already holds when it is of the same class; later values are set as copies. */
  private fun synchronizeValue(lifetime: Lifetime, from: IPropertyBase<*>, set: (Any?) -> Unit, current: () -> Any?) {
    var first = true
    from.view(lifetime) { valueLifetime, value ->
      val existing = current()
      val target = if (first && value is RdBindableBase && existing != null && existing::class == value::class) existing
                   else value.deepClonePolymorphic().also(set)
      first = false
      synchronizePolymorphic(valueLifetime, value, target)
    }
  }

  private fun synchronizeList(lifetime: Lifetime, from: RdList<Any?>, to: RdList<Any?>) {
    val elementLifetimes = ArrayList<LifetimeDefinition>()
    to.clear()
    from.advise(lifetime) { event ->
      when (event) {
        is IViewableList.Event.Add -> {
          val copy = event.newValue.deepClonePolymorphic()
          val elementLifetime = lifetime.createNested()
          elementLifetimes.add(event.index, elementLifetime)
          to.add(event.index, copy)
          synchronizePolymorphic(elementLifetime, event.newValue, copy)
        }
        is IViewableList.Event.Update -> {
          val copy = event.newValue.deepClonePolymorphic()
          val elementLifetime = lifetime.createNested()
          elementLifetimes.set(event.index, elementLifetime).terminate()
          to[event.index] = copy
          synchronizePolymorphic(elementLifetime, event.newValue, copy)
        }
        is IViewableList.Event.Remove -> {
          elementLifetimes.removeAt(event.index).terminate()
          to.removeAt(event.index)
        }
      }
    }
  }

  private fun synchronizeMap(lifetime: Lifetime, from: RdMap<Any?, Any?>, to: RdMap<Any?, Any?>) {
    val entryLifetimes = HashMap<Any?, LifetimeDefinition>()
    to.clear()
    from.adviseAddRemove(lifetime) { kind, key, value ->
      entryLifetimes.remove(key)?.terminate()
      when (kind) {
        AddRemove.Add -> {
          val copy = value.deepClonePolymorphic()
          val entryLifetime = lifetime.createNested()
          entryLifetimes[key] = entryLifetime
          to[key] = copy
          synchronizePolymorphic(entryLifetime, value, copy)
        }
        AddRemove.Remove -> to.remove(key)
      }
    }
  }

  private fun synchronizeSet(lifetime: Lifetime, from: RdSet<Any?>, to: RdSet<Any?>) {
    val copies = HashMap<Any?, Any?>()
    to.clear()
    from.advise(lifetime) { event ->
      when (event.kind) {
        AddRemove.Add -> to.add(event.value.deepClonePolymorphic().also { copies[event.value] = it })
        AddRemove.Remove -> to.remove(copies.remove(event.value))
      }
    }
  }

  /** Pairs the children by name; a child the copy lacks (an extension made later) is created on it as a copy. */
  private fun synchronizeChildren(lifetime: Lifetime, from: RdBindableBase, to: RdBindableBase) {
    val synchronized = HashSet<String>()
    from.namedChildren.advise(lifetime) { event ->
      if (event !is IViewableList.Event.Add) return@advise
      val (name, value) = event.newValue
      if (value == null || !synchronized.add(name)) return@advise
      val target = to.namedChildren.firstOrNull { it.first == name }?.second
                   ?: to.getOrCreateExtension(name, Any::class) { value.deepClonePolymorphic() }
      synchronizePolymorphic(lifetime, value, target)
    }
  }
}
