// Stand-in for the protocol library's IDE integration: a host lookup and a client's lookup model kept in step through the events of each.
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.ui.completion.RdLookupItemBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import org.jetbrains.concurrency.Promise
import java.util.concurrent.CopyOnWriteArrayList

/** What happens to a lookup: its items or selection change, an item is chosen with the mouse, the state is asked for. */
interface LookupWrapperListener {
  /** The kinds of events a mirror takes. */
  data class EventMask(
    val itemsChanged: Boolean = false,
    val currentItemChanged: Boolean = false,
    val mouseReleased: Boolean = false,
    val polled: Boolean = false,
  ) {
    companion object {
      val ALL = EventMask(itemsChanged = true, currentItemChanged = true, mouseReleased = true, polled = true)
    }
  }

  fun itemsChanged(items: List<LookupElement>) {}

  fun currentItemChanged(index: Int) {}

  fun mouseReleased(index: Int) {}

  fun polled() {}
}

/** A lookup (the host's, or a client's model of it) as a source of events and a mirror of another one's. */
abstract class LookupWrapper : LookupWrapperListener {
  private val listeners = CopyOnWriteArrayList<LookupWrapperListener>()

  /** While an event of the mirrored lookup is applied, the changes it makes here are not told back. */
  protected var applying = false

  protected fun fire(event: LookupWrapperListener.() -> Unit) {
    if (!applying) listeners.forEach(event)
  }

  protected fun <T> apply(action: () -> T): T {
    applying = true
    try {
      return action()
    }
    finally {
      applying = false
    }
  }

  /** What a new mirror is told first: the current state. */
  protected abstract fun tellState(listener: LookupWrapperListener)

  /** Makes this lookup follow the events of [source] that [mask] lets through, starting from its current state. */
  fun mirrorFrom(source: LookupWrapper, mask: LookupWrapperListener.EventMask = LookupWrapperListener.EventMask.ALL) {
    val target = this
    val filter = object : LookupWrapperListener {
      override fun itemsChanged(items: List<LookupElement>) { if (mask.itemsChanged) target.itemsChanged(items) }
      override fun currentItemChanged(index: Int) { if (mask.currentItemChanged) target.currentItemChanged(index) }
      override fun mouseReleased(index: Int) { if (mask.mouseReleased) target.mouseReleased(index) }
      override fun polled() { if (mask.polled) target.polled() }
    }
    source.listeners += filter
    source.tellState(filter)
  }
}

/**
 * The client's model [model] of a lookup, shown while [lookupProperty] holds it. Items come and go through the
 * protocol: [fromProtocol] makes lookup elements of the client's items, [toProtocol] items of the host's elements.
 */
class LookupModelWrapper(
  private val model: CustomLookupModel,
  lookupProperty: IPropertyView<CustomLookupModel?>,
  lifetime: Lifetime,
  private val fromProtocol: (List<CompletionItem>) -> Promise<List<RdLookupItemBase>>,
  private val toProtocol: (List<LookupElement>) -> Promise<List<CompletionItem>>,
) : LookupWrapper() {
  private var elements: List<LookupElement> = emptyList()

  init {
    model.items.change.advise(lifetime) { items -> if (!applying) fromProtocol(items).onSuccess { received -> elements = received; fire { itemsChanged(received) } } }
    model.selectedIndex.change.advise(lifetime) { index -> fire { currentItemChanged(index) } }
    model.itemReleased.advise(lifetime) { index -> fire { mouseReleased(index) } }
    model.poll.advise(lifetime) { fire { polled() } }
    lookupProperty.change.advise(lifetime) { if (it !== model) elements = emptyList() }
  }

  override fun tellState(listener: LookupWrapperListener) {
    if (elements.isNotEmpty()) listener.itemsChanged(elements)
    model.selectedIndex.value.takeIf { it >= 0 }?.let(listener::currentItemChanged)
  }

  override fun itemsChanged(items: List<LookupElement>) {
    elements = items
    toProtocol(items).onSuccess { converted -> apply { model.items.set(converted) } }
  }

  override fun currentItemChanged(index: Int) = apply { model.selectedIndex.set(index) }

  override fun mouseReleased(index: Int) = apply { model.selectedIndex.set(index) }

  override fun polled() = tellState(this)
}

/**
 * The host's lookup. Its selection is told when [trackSelection]; items that come from the other side are added to it,
 * arranged by an arranger of [arranger].
 */
class LookupImplWrapper(private val lookup: LookupImpl, private val trackSelection: Boolean, arranger: () -> LookupArranger) : LookupWrapper() {
  private val received by lazy(arranger)

  init {
    lookup.addLookupListener(object : LookupListener {
      override fun currentItemChanged(item: LookupElement?) {
        if (trackSelection) fire { currentItemChanged(lookup.items.indexOf(item)) }
      }
    })
  }

  override fun tellState(listener: LookupWrapperListener) {
    listener.itemsChanged(lookup.items)
    if (trackSelection) lookup.currentItem?.let { listener.currentItemChanged(lookup.items.indexOf(it)) }
  }

  override fun itemsChanged(items: List<LookupElement>) = apply {
    val present = lookup.items.toSet()
    items.filter { it !in present }.forEach {
      received.addElement(it, null)
      lookup.addItem(it, null)
    }
  }

  override fun currentItemChanged(index: Int) = apply { lookup.items.getOrNull(index)?.let(lookup::setCurrentItem) ?: Unit }

  /** The item released on is chosen, and the lookup closes. */
  override fun mouseReleased(index: Int) {
    val item = lookup.items.getOrNull(index) ?: return
    apply { lookup.setCurrentItem(item) }
    lookup.finishLookup()
  }

  /** The other side asks for the state: it is told again to every mirror. */
  override fun polled() {
    fire { tellState(this) }
  }
}
