// Stand-in for the protocol library's IDE integration: where in a project the host user's focus is, and finding that place again.
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.codeWithMe.model.RdEditorAreaFocusLocation
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.beans.PropertyChangeListener
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Tells where in components of kind [C] the focus is, as a node of type [N], and finds the component of a node. */
interface UserFocusHandler<N : Any, C : Component> {
  /** Whether focus locations may lack this handler's node. */
  fun isOptional(): Boolean = false

  fun acceptComponent(component: Component): Boolean

  fun getNode(component: C, focusOwner: Component): N?

  fun follow(component: C, focusNode: N, activate: Boolean): Component?
}

/** Follows the focus owner of the host: the tool window it is in (with a handler's node), or the editor area. */
open class UserFocusManager(val project: Project, coroutineScope: CoroutineScope) {
  private val focus = Property<RdFocusLocation?>(null)

  val currentFocus: IPropertyView<RdFocusLocation?> get() = focus

  init {
    val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    val listener = PropertyChangeListener { updateCurrentFocus() }
    focusManager.addPropertyChangeListener("focusOwner", listener)
    coroutineScope.coroutineContext[Job]?.invokeOnCompletion { focusManager.removePropertyChangeListener("focusOwner", listener) }
  }

  /** Whether following the focus can be skipped now (nobody looks at it). */
  protected open fun shouldSkipUpdatingFocusProperty(): Boolean = false

  fun updateCurrentFocus() {
    if (shouldSkipUpdatingFocusProperty()) return
    focus.set(KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner?.let(::locate))
  }

  private fun locate(owner: Component): RdFocusLocation? {
    val toolWindows = ToolWindowManager.getInstance(project)
    for (id in toolWindows.toolWindowIds) {
      val window = toolWindows.getToolWindow(id)?.component ?: continue
      if (!SwingUtilities.isDescendingFrom(owner, window)) continue
      val node = generateSequence(owner) { it.parent }.takeWhile { it !== window.parent }.firstNotNullOfOrNull { component ->
        HANDLERS.extensionList.firstOrNull { it.acceptComponent(component) }?.let { nodeOf(it, component, owner) }
      }
      return RdToolWindowFocusLocation(id, node)
    }
    val inEditor = FileEditorManager.getInstance(project).allEditors.any { SwingUtilities.isDescendingFrom(owner, it.component) }
    return if (inEditor) RdEditorAreaFocusLocation() else null
  }

  /** The component of the location: the handler's place for its node, else the tool window. */
  fun findComponent(location: RdToolWindowFocusLocation): Component? {
    val window = ToolWindowManager.getInstance(project).getToolWindow(location.toolWindowId)?.component ?: return null
    val node = location.node ?: return window
    return generateSequence(listOf<Component>(window)) { level -> level.flatMap { (it as? java.awt.Container)?.components?.toList().orEmpty() }.ifEmpty { null } }
      .flatten()
      .firstNotNullOfOrNull { component ->
        HANDLERS.extensionList.firstOrNull { it.acceptComponent(component) }?.let { follow(it, component, node) }
      } ?: window
  }

  companion object {
    private val HANDLERS = ExtensionPointName<UserFocusHandler<*, *>>("com.intellij.rd.userFocusHandler", UserFocusHandler::class.java)

    @Suppress("UNCHECKED_CAST")
    private fun nodeOf(handler: UserFocusHandler<*, *>, component: Component, owner: Component): Any? =
      (handler as UserFocusHandler<Any, Component>).getNode(component, owner)

    @Suppress("UNCHECKED_CAST")
    private fun follow(handler: UserFocusHandler<*, *>, component: Component, node: Any): Component? =
      runCatching { (handler as UserFocusHandler<Any, Component>).follow(component, node, false) }.getOrNull()

    fun getInstance(project: Project): UserFocusManager = project.service()
  }
}
