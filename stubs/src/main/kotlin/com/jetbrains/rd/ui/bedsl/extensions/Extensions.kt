// Stand-in for the protocol library's UI DSL: walking control trees, wrappers, visibility and reentrancy guards.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeAlignment
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeContextActionBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeDynamicControlContainer
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeGridElement
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IPropertyBase
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableList
import java.awt.Component
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties

/** What a model holds now: the values of its public properties, reactive ones read. */
private fun children(model: Any): List<Any> =
  model::class.memberProperties.filter { it.visibility == KVisibility.PUBLIC }.mapNotNull { property ->
    when (val value = runCatching { property.getter.call(model) }.getOrNull()) {
      is IOptPropertyView<*> -> value.valueOrNull
      is IPropertyView<*> -> value.value
      else -> value
    }
  }

/**
 * Walks what [start] holds (controls, grid cells, tabs, tree lines, lists of them) and calls [visit] for each model,
 * [start] included; with [lifetime], models that reactive fields get later are walked as they come, until it ends.
 */
private fun walk(start: Any, lifetime: Lifetime?, seen: MutableSet<Any>, visit: (RdBindableBase) -> Unit) {
  if (!seen.add(start)) return
  if (start is Iterable<*>) start.forEach { it?.let { walk(it, lifetime, seen, visit) } }
  if (start !is RdBindableBase) return
  visit(start)
  for (value in children(start)) walk(value, lifetime, seen, visit)
  if (lifetime == null) return
  start::class.memberProperties.filter { it.visibility == KVisibility.PUBLIC }.forEach { property ->
    when (val field = runCatching { property.getter.call(start) }.getOrNull()) {
      is IViewableList<*> -> field.advise(lifetime) { event -> event.newValueOpt?.let { walk(it, lifetime, seen, visit) } }
      is IPropertyBase<*> -> field.change.advise(lifetime) { value -> value?.let { walk(it, lifetime, seen, visit) } }
    }
  }
}

private fun models(root: RdBindableBase): List<RdBindableBase> =
  ArrayList<RdBindableBase>().also { walk(root, null, Collections.newSetFromMap(IdentityHashMap()), it::add) }

/** The control and every control inside it. */
fun BeControl.descendants(): Sequence<BeControl> = models(this).asSequence().filterIsInstance<BeControl>()

/** The models of type [T] in the control (itself included): controls, and models that are not controls (tree lines). */
inline fun <reified T : Any> BeControl.descendantsOfType(): Sequence<T> = descendantsOfType(this, T::class.java)

fun <T : Any> BeControl.descendantsOfType(type: Class<T>): Sequence<T> = descendantsOfType(this, type)

fun <T : Any> descendantsOfType(root: RdBindableBase, type: Class<T>): Sequence<T> = models(root).asSequence().filterIsInstance(type)

/** Calls [action] for each control of type [T] inside this one, now and as they are added, while [lifetime] lasts. */
inline fun <reified T : Any> BeControl.applyToLiveDescendantsOfType(lifetime: Lifetime, noinline action: (T) -> Unit) =
  applyToLiveDescendants(lifetime, T::class.java, action)

/** As [applyToLiveDescendantsOfType], for a class given at run time; models that are not controls (tree lines) count too. */
fun <T : Any> BeControl.applyToLiveDescendants(lifetime: Lifetime, type: Class<T>, action: (T) -> Unit) =
  walk(this, lifetime, Collections.newSetFromMap(IdentityHashMap())) { if (type.isInstance(it)) action(type.cast(it)) }

/** The control that wrapper controls (behaviours, containers, scroll panes) hold, unwrapped all the way. */
fun BeControl.innerControl(): BeControl = when (this) {
  is BeBehaviorControl -> content.innerControl()
  is BeContextActionBehavior -> content.innerControl()
  is BeScrollablePanel -> content.innerControl()
  is BeDynamicControlContainer -> content.valueOrNull?.innerControl() ?: this
  else -> this
}

/** Adds [control] as the grid's last cell, sized to fit. */
fun BeGrid.addElement(control: BeControl, rowFilling: BeSizingType = BeSizingType.Fit, alignment: BeAlignment = BeAlignment.Default) {
  items.set(items.valueOrNull.orEmpty() + BeGridElement(control, BeUnitSize(rowFilling), alignment))
}

/** Shows the control, or collapses it. */
fun <T : BeControl> T.withVisibility(visible: Boolean): T = apply {
  this.visible.set(if (visible) ControlVisibility.Visible else ControlVisibility.Collapsed)
}

/** Guards against updates that echo back: see [ignoreOnReentrancy]. */
class UpdateFlag {
  internal var inside = false
}

/** Runs [action] unless an action of this flag is running already, in which case it is dropped. */
fun UpdateFlag.ignoreOnReentrancy(action: () -> Unit) {
  if (inside) return
  inside = true
  try {
    action()
  }
  finally {
    inside = false
  }
}

/** Runs [action] with the flag raised, so that updates it causes are ignored by [ignoreOnReentrancy]. */
fun UpdateFlag.execute(action: () -> Unit) {
  val before = inside
  inside = true
  try {
    action()
  }
  finally {
    inside = before
  }
}

/** What was stored on the model under [name] (as the extension "BeUtil.[name]"), or null. */
@Suppress("UNCHECKED_CAST")
fun <T : Any> RdBindableBase.getExtended(name: String): T? =
  try {
    getOrCreateExtension("BeUtil.$name", Any::class) { throw NotStored() } as T
  }
  catch (_: NotStored) {
    null
  }

/** Stops the creation of an extension that is only looked up. */
private class NotStored : RuntimeException(null, null, false, false)

/** The control's focus follows [component]'s and the other way round, while [lifetime] lasts. */
fun BeControl.bindFocusBothWays(lifetime: Lifetime, component: Component) {
  val listener = object : FocusListener {
    override fun focusGained(e: FocusEvent) = focused.set(true)
    override fun focusLost(e: FocusEvent) = focused.set(false)
  }
  lifetime.bracketIfAlive({ component.addFocusListener(listener) }, { component.removeFocusListener(listener) })
  focused.set(component.isFocusOwner)
  focused.change.advise(lifetime) { if (it && !component.isFocusOwner) component.requestFocusInWindow() }
}
