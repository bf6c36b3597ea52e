// Stand-in for the IDE platform: one action update with its caches, usable from coroutines.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.util.Key
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Supplier
import javax.swing.JComponent

interface SuspendingUpdateSession : UpdateSession {
  suspend fun presentationEx(action: AnAction): Presentation

  suspend fun childrenEx(actionGroup: ActionGroup): List<AnAction>

  suspend fun expandedChildrenEx(actionGroup: ActionGroup): List<AnAction>
}

interface SuspendingUpdateSessionInternal : SuspendingUpdateSession {
  /** Visits the cached values: key "presentation" with a Presentation, "children" with a List<AnAction>. */
  fun visitCaches(visitor: (action: AnAction, key: String, value: Any) -> Unit)

  fun <T : Any> sharedDataSuspendSupplier(key: Key<T>, supplier: suspend () -> T): T

  fun dropCaches(predicate: (Any) -> Boolean)
}

/** Updates actions in the event's context; actions the filter matches are not updated and not shown. */
internal class ActionUpdateSession(
  private val event: AnActionEvent,
  private val factory: PresentationFactory,
  private val filter: (AnAction) -> Boolean,
) : SuspendingUpdateSessionInternal {
  private val presentations = ConcurrentHashMap<AnAction, Presentation>()
  private val children = ConcurrentHashMap<ActionGroup, List<AnAction>>()
  private val shared = ConcurrentHashMap<Any, Any>()

  private fun eventFor(presentation: Presentation) = event.withPresentation(presentation).also { it.updateSession = this }

  override fun presentation(action: AnAction): Presentation = presentations.getOrPut(action) {
    val presentation = factory.getPresentation(action)
    if (!filter(action)) ActionUtil.performDumbAwareUpdate(action, eventFor(presentation))
    presentation
  }

  override fun children(actionGroup: ActionGroup): List<AnAction> = children.getOrPut(actionGroup) {
    actionGroup.getChildren(eventFor(factory.getPresentation(actionGroup))).toList()
  }

  override fun expandedChildren(actionGroup: ActionGroup): List<AnAction> = buildList {
    for (child in children(actionGroup)) {
      if (child is Separator) {
        add(child)
        continue
      }
      if (filter(child)) continue
      val presentation = presentation(child)
      if (!presentation.isVisible) continue
      if (child is ActionGroup && !presentation.isPopupGroup) addAll(expandedChildren(child)) else add(child)
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any?> sharedData(key: Key<T>, provider: Supplier<out T>): T = shared.getOrPut(key) { provider.get() as Any } as T

  /**
   * The action, operation name and update thread are ignored in this stub, and the supplier runs
   * at once on the calling thread; the platform's action updater runs it on the thread that the
   * update thread asks for, the event dispatch thread or a background one.
   */
  override fun <T : Any?> compute(action: Any, operationName: String, updateThread: ActionUpdateThread, supplier: Supplier<out T>): T =
    supplier.get()

  override suspend fun presentationEx(action: AnAction): Presentation = presentation(action)

  override suspend fun childrenEx(actionGroup: ActionGroup): List<AnAction> = children(actionGroup)

  override suspend fun expandedChildrenEx(actionGroup: ActionGroup): List<AnAction> = expandedChildren(actionGroup)

  override fun visitCaches(visitor: (action: AnAction, key: String, value: Any) -> Unit) {
    presentations.forEach { (action, presentation) -> visitor(action, "presentation", presentation) }
    children.forEach { (group, list) -> visitor(group, "children", list) }
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> sharedDataSuspendSupplier(key: Key<T>, supplier: suspend () -> T): T =
    shared[key] as T? ?: runBlocking { supplier() }.also { shared[key] = it }

  override fun dropCaches(predicate: (Any) -> Boolean) {
    shared.keys.removeIf(predicate)
  }
}

object Utils {
  private val MODAL_CONTEXT = Key.create<Boolean>("Utils.modalContext")

  /** The context is used as it is: its values are already computed or computed when asked. */
  fun createAsyncDataContext(dataContext: DataContext): DataContext = dataContext

  /** Gives the event an update session if it has none. */
  fun initUpdateSession(event: AnActionEvent) {
    if (event.updateSession === UpdateSession.EMPTY) event.updateSession = ActionUpdateSession(event, PresentationFactory()) { false }
  }

  suspend fun <T> withSuspendingUpdateSession(
    event: AnActionEvent,
    presentationFactory: PresentationFactory,
    actionFilter: (AnAction) -> Boolean,
    block: suspend (SuspendingUpdateSession) -> T,
  ): T {
    val session = ActionUpdateSession(event, presentationFactory, actionFilter)
    event.updateSession = session
    return block(session)
  }

  fun markAsModalContext(component: JComponent, isModalContext: Boolean?) {
    component.putClientProperty(MODAL_CONTEXT, isModalContext)
  }
}
