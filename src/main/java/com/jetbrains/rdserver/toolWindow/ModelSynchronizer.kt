/*
 * Mirrors the named bindable children of one RdBindableBase onto another of the same class,
 * reading both child lists through reflection. For each child added to the source while the
 * lifetime lasts, a matching target child is found or created and the pair goes to
 * ModelSynchronizer.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.util.ReflectionUtil
import com.jetbrains.rd.framework.base.ModelSynchronizer
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.InternRoot
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.ViewableList

private fun bindableChildren(base: RdBindableBase) : MutableList<Pair<String, Any?>> {
  // Reads the private "bindableChildren" list of RdBindableBase via reflection
  return ReflectionUtil.getField(RdBindableBase::class.java, base, List::class.java, "bindableChildren") as MutableList<Pair<String, Any?>>
}

internal fun synchronizeTo(lifetime: Lifetime, from: RdBindableBase, to: RdBindableBase) {
  require(from::class == to::class) {"Can't synchronize ${from::class} with ${to::class}"}

  val alreadySynchronized = HashSet<String>()

  (bindableChildren(from) as ViewableList<Pair<String, Any?>>).adviseAddRemove(lifetime) { addRemove, idx, (name: String, value: Any?) ->
    if (addRemove == AddRemove.Add) {
      if (value == null) return@adviseAddRemove
      // Each name is synchronized only once, so a repeated addition with the same name is skipped.
      if (!alreadySynchronized.add(name)) return@adviseAddRemove
      if (value is InternRoot) return@adviseAddRemove
      // Tries the target child at the same index if its name matches, then any target child with
      // that name, and only then a deep clone stored as an extension.
      val newTo = bindableChildren(to).getOrNull(idx)?.takeIf { it.first == name }?.second
                  ?: bindableChildren(to).firstOrNull { it.first == name }?.second
                  ?: to.getOrCreateExtension(name, Any::class) { value.deepClonePolymorphic() }

      ModelSynchronizer().synchronizePolymorphic(lifetime, value, newTo)
    } else {
      throw IllegalArgumentException("No delete events for bindableChildren are permitted: $from")
    }
  }
}
