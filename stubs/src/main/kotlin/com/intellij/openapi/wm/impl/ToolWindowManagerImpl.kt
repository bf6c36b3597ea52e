// Stand-in for the IDE platform: the tool windows of a project: registration (also from the toolWindow extensions), state and events.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.*
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.openapi.wm.ex.ToolWindowManagerListener.ToolWindowManagerEventType
import com.intellij.openapi.wm.impl.content.ToolWindowContentUi
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.toolWindow.ToolWindowEventSource
import com.intellij.toolWindow.ToolWindowProperty
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.impl.ContentImpl
import com.intellij.ui.content.impl.ContentManagerImpl
import com.intellij.util.ui.StatusText
import kotlinx.coroutines.CoroutineScope
import java.awt.BorderLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

@Service(Service.Level.PROJECT)
open class ToolWindowManagerImpl(val project: Project, @Suppress("unused") coroutineScope: CoroutineScope) : ToolWindowManager(), Disposable {
  private val toolWindows = LinkedHashMap<String, ToolWindowImpl>()
  private var activeId: String? = null
  private var extensionsRegistered = false

  /** The tool windows of the toolWindow extensions are registered on first use. */
  private fun windows(): MutableMap<String, ToolWindowImpl> {
    synchronized(toolWindows) {
      if (!extensionsRegistered) {
        extensionsRegistered = true
        for (ep in ToolWindowEP.EP_NAME.extensionList) {
          val data = RegisterToolWindowTaskData(ep.id, ToolWindowAnchor.fromText(ep.anchor), sideTool = ep.secondary,
                                                canCloseContent = ep.canCloseContents, contentFactory = ep.getToolWindowFactory(ep.pluginDescriptor))
          toolWindows[ep.id] = ToolWindowImpl(this, data)
        }
      }
      return toolWindows
    }
  }

  override fun getToolWindow(id: String?): ToolWindow? = synchronized(toolWindows) { windows()[id] }

  override fun getToolWindowIds(): Array<String> = synchronized(toolWindows) { windows().keys.toTypedArray() }

  fun isToolWindowRegistered(id: String): Boolean = synchronized(toolWindows) { windows().containsKey(id) }

  override fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow {
    val window = ToolWindowImpl(this, task.data)
    synchronized(toolWindows) {
      check(windows().putIfAbsent(task.id, window) == null) { "Tool window ${task.id} is already registered" }
    }
    project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowsRegistered(listOf(task.id), this)
    fireStateChanged(ToolWindowManagerEventType.RegisterToolWindow, window)
    return window
  }

  override fun unregisterToolWindow(id: String) {
    val window = synchronized(toolWindows) { windows().remove(id) } ?: return
    if (activeId == id) activeId = null
    project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowUnregistered(id, window)
    fireStateChanged(ToolWindowManagerEventType.UnregisterToolWindow, window)
    Disposer.dispose(window)
  }

  override fun getActiveToolWindowId(): String? = activeId

  /**
   * True whenever no tool window is active in this stub. The IDE's manager instead checks whether
   * the editor component has focus.
   */
  override fun isEditorComponentActive(): Boolean = activeId == null

  /** Whether the content of the tool window is to be kept up to date: while it is visible. */
  open fun shouldUpdateToolWindowContent(toolWindow: ToolWindow): Boolean = toolWindow.isVisible

  /**
   * autoFocusContents and source are ignored here. The IDE's manager uses autoFocusContents to
   * decide whether the tool window's content takes focus.
   */
  open fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean, source: ToolWindowEventSource?) {
    val window = getToolWindow(id) as? ToolWindowImpl ?: return
    window.visible = true
    activeId = id
    fireStateChanged(ToolWindowManagerEventType.ActivateToolWindow, window)
    runnable?.run()
  }

  open fun showToolWindow(id: String) {
    val window = getToolWindow(id) as? ToolWindowImpl ?: return
    if (window.visible) return
    window.visible = true
    project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(window)
    fireStateChanged(ToolWindowManagerEventType.ShowToolWindow, window)
  }

  /**
   * hideSide, moveFocus, removeFromStripe and source are ignored in this stub. The IDE's manager
   * acts on them when hiding.
   */
  open fun hideToolWindow(id: String, hideSide: Boolean, moveFocus: Boolean, removeFromStripe: Boolean, source: ToolWindowEventSource?) {
    val window = getToolWindow(id) as? ToolWindowImpl ?: return
    window.visible = false
    if (activeId == id) activeId = null
    fireStateChanged(ToolWindowManagerEventType.HideToolWindow, window)
  }

  open fun toolWindowPropertyChanged(toolWindow: ToolWindow, property: ToolWindowProperty) {
    val type = when (property) {
      ToolWindowProperty.AVAILABLE -> if (toolWindow.isAvailable) ToolWindowManagerEventType.ToolWindowAvailable else ToolWindowManagerEventType.ToolWindowUnavailable
      ToolWindowProperty.SHOW_STRIPE_BUTTON -> ToolWindowManagerEventType.SetShowStripeButton
      else -> return
    }
    fireStateChanged(type, toolWindow)
  }

  open fun movedOrResized(source: InternalDecoratorImpl) {
    fireStateChanged(ToolWindowManagerEventType.MovedOrResized, source.toolWindow)
  }

  open fun fireStateChanged(changeType: ToolWindowManagerEventType, toolWindow: ToolWindow?) {
    project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).stateChanged(this, toolWindow, changeType)
  }

  override fun dispose() {
    val all = synchronized(toolWindows) { toolWindows.values.toList().also { toolWindows.clear() } }
    all.forEach { Disposer.dispose(it) }
  }
}

/** A host tool window; its content is made by its factory when the content manager is first asked for. */
internal class ToolWindowImpl(private val manager: ToolWindowManagerImpl, private val data: RegisterToolWindowTaskData) : ToolWindowEx, Disposable {
  private val panel = JPanel(BorderLayout())
  private var contentManager: ContentManagerImpl? = null
  private val decorator by lazy { InternalDecoratorImpl(this) }
  private val emptyText = StatusText()
  private var available = true
  private var disposed = false
  private var title: String? = null
  private var stripeTitle: String? = data.stripeTitle?.get() ?: data.id
  private var icon: Icon? = data.icon
  var visible = false

  override fun getId(): String = data.id
  override fun getProject(): Project = manager.project

  override fun getContentManager(): ContentManager {
    contentManager?.let { return it }
    val created = ContentManagerImpl(data.canCloseContent, manager.project, this) { _, getter -> ToolWindowContentUi(getter.get() as JPanel) }
    contentManager = created
    panel.add(created.component, BorderLayout.CENTER)
    data.component?.let { created.addContent(ContentImpl(it, "", false)) }
    data.contentFactory?.createToolWindowContent(manager.project, this)
    return created
  }

  override fun getContentManagerIfCreated(): ContentManager? = contentManager
  override fun getComponent(): JComponent = panel
  override fun isAvailable(): Boolean = available

  override fun setAvailable(available: Boolean) {
    this.available = available
    manager.toolWindowPropertyChanged(this, ToolWindowProperty.AVAILABLE)
  }

  override fun isVisible(): Boolean = visible
  override fun show() = manager.showToolWindow(data.id)
  override fun hide() = manager.hideToolWindow(data.id, false, true, false, null)
  override fun activate(runnable: Runnable?) = manager.activateToolWindow(data.id, runnable, true, null)
  override fun getTitle(): String? = title

  override fun setTitle(title: String?) {
    this.title = title
    manager.toolWindowPropertyChanged(this, ToolWindowProperty.TITLE)
  }

  override fun getStripeTitle(): String = stripeTitle ?: data.id

  override fun setStripeTitle(title: String) {
    stripeTitle = title
    manager.toolWindowPropertyChanged(this, ToolWindowProperty.STRIPE_TITLE)
  }

  override fun getIcon(): Icon? = icon

  override fun setIcon(icon: Icon?) {
    this.icon = icon
    manager.toolWindowPropertyChanged(this, ToolWindowProperty.ICON)
  }

  override fun getAnchor(): ToolWindowAnchor = data.anchor
  /**
   * getType and getInternalType are always DOCKED here. A real tool window reports its current
   * type, which may also be floating, windowed or sliding.
   */
  override fun getType(): ToolWindowType = ToolWindowType.DOCKED
  override fun getInternalType(): ToolWindowType = ToolWindowType.DOCKED
  override fun isSplitMode(): Boolean = data.sideTool
  /**
   * Fixed at true in this stub. A real tool window reports whether its stripe button is shown.
   */
  override fun isShowStripeButton(): Boolean = true
  /**
   * Always null here. A real tool window returns the help id set for it.
   */
  override fun getHelpId(): String? = null
  override fun isDisposed(): Boolean = disposed
  override fun getDecorator(): InternalDecorator = decorator
  override fun getDecoration(): ToolWindowEx.ToolWindowDecoration = ToolWindowEx.ToolWindowDecoration(icon, null)
  override fun getEmptyText(): StatusText = emptyText
  override fun canCloseContents(): Boolean = data.canCloseContent

  override fun dispose() {
    disposed = true
    contentManager?.let { Disposer.dispose(it) }
  }
}
