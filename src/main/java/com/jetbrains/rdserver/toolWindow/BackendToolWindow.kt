package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.impl.InternalDecorator
import com.intellij.toolWindow.ToolWindowProperty
import com.intellij.ui.content.ContentManager
import com.intellij.util.ui.StatusText
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.valueOrDefault
import java.awt.BorderLayout
import javax.swing.Icon
import javax.swing.JComponent

/**
 * A tool window that exists for one client session only (per-client extractor modes). Its state is the
 * client's [model]; its tabs live in its own content manager, which the host mirrors into that model.
 * It is disposed when the host unregisters it or [lifetime] ends.
 */
class BackendToolWindow(
  private val id: String,
  val session: ClientProjectSession,
  private val model: BeToolWindow,
  private val factory: ToolWindowFactory?,
  lifetime: Lifetime,
) : ToolWindowEx {
  /**
   * Disposed when [lifetime] ends or when it is disposed directly; the content manager goes with
   * it (see init).
   */
  val disposable: Disposable = lifetime.createNestedDisposable("BackendToolWindow $id")

  /** Actions shown on the left of the client's tool window header. */
  val westActionGroup: DefaultActionGroup = DefaultActionGroup()

  /** Actions shown next to the client's tool window title; null when none were given. */
  var titleActions: List<AnAction>? = null

  /** The icon sent to the client: the one the model was created with, until another icon is set. */
  var iconModel: IconModel? = model.title.icon.value
    /**
     * Only [setIcon] replaces it, and a null icon clears it.
     */
    private set

  /** Lux-projected windows show their content on the client as a picture, not in the content panel. */
  val isLuxUsed: Boolean
    get() = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session).isProjected

  /**
   * Created on first use rather than during construction, because the decorator is given this
   * window.
   */
  private val decorator by lazy { BackendToolwindowHeaderDecorator(this) }
  /**
   * Created on the first [getContentManager] call; it stays null until then, which
   * [getContentManagerIfCreated] reports.
   */
  private var contentManager: BackendContentManager? = null
  /**
   * Set before the factory runs, so a re-entrant call does not create content twice, and a factory
   * that throws is not called again.
   */
  private var contentCreated = false
  private val emptyText = StatusText()
  private var available = true
  private var title: String? = null
  private var stripeTitle: String = id
  private var icon: Icon? = null

  init {
    // Disposes the content manager only if one was created; disposal never creates one.
    Disposer.register(disposable) { contentManager?.let { Disposer.dispose(it) } }
  }

  /** Creates the content manager and puts its panel into the decorator, so showing the decorator shows the contents. */
  fun init() {
    // Creates the content manager if it does not exist yet.
    decorator.add(getContentManager().component, BorderLayout.CENTER)
  }

  /** Lets the factory fill the window, once. */
  fun createContentIfNeeded() {
    if (contentCreated) return
    contentCreated = true
    factory?.createToolWindowContent(project, this)
  }

  override fun getId(): String = id

  override fun getProject(): Project = session.project

  override fun getContentManager(): ContentManager =
    contentManager ?: BackendContentManager(this).also { contentManager = it }

  override fun getContentManagerIfCreated(): ContentManager? = contentManager

  override fun getComponent(): JComponent = getContentManager().component

  override fun isAvailable(): Boolean = available

  override fun setAvailable(available: Boolean) {
    this.available = available
    propertyChanged(ToolWindowProperty.AVAILABLE)
  }

  /**
   * A model that has no state yet counts as hidden.
   */
  override fun isVisible(): Boolean = model.state.valueOrDefault(BeToolWindowState.Hidden) != BeToolWindowState.Hidden

  override fun show() {
    // A window that is already visible keeps its state, so an ActiveAndFocused window is not
    // downgraded to Active.
    if (!isVisible) setState(BeToolWindowState.Active)
  }

  override fun hide() = setState(BeToolWindowState.Hidden)

  override fun activate(runnable: Runnable?) {
    // The runnable runs right after the state is set on the host, not on a later callback.
    setState(BeToolWindowState.ActiveAndFocused)
    runnable?.run()
  }

  override fun getTitle(): String? = title

  override fun setTitle(title: String?) {
    this.title = title
    propertyChanged(ToolWindowProperty.TITLE)
  }

  override fun getStripeTitle(): String = stripeTitle

  override fun setStripeTitle(title: String) {
    stripeTitle = title
    propertyChanged(ToolWindowProperty.STRIPE_TITLE)
  }

  override fun getIcon(): Icon? = icon

  override fun setIcon(icon: Icon?) {
    this.icon = icon
    iconModel = icon?.toModel()
    propertyChanged(ToolWindowProperty.ICON)
  }

  /**
   * Parses the model's anchor name with ToolWindowAnchor.fromText, so the two must use the same
   * names.
   */
  override fun getAnchor(): ToolWindowAnchor = ToolWindowAnchor.fromText(model.anchor.name)

  override fun getType(): ToolWindowType = ToolWindowType.DOCKED

  override fun getInternalType(): ToolWindowType = ToolWindowType.DOCKED

  override fun isSplitMode(): Boolean = model.sideTool

  override fun isShowStripeButton(): Boolean = true

  override fun getHelpId(): String? = null

  /**
   * True once [disposable] is disposed, whether because [lifetime] ended or because the host
   * disposed it.
   */
  override fun isDisposed(): Boolean = Disposer.isDisposed(disposable)

  override fun getDecorator(): InternalDecorator = decorator

  override fun getDecoration(): ToolWindowEx.ToolWindowDecoration = ToolWindowEx.ToolWindowDecoration(icon, null)

  override fun getEmptyText(): StatusText = emptyText

  override fun canCloseContents(): Boolean = model.canCloseContent

  private fun setState(state: BeToolWindowState) {
    // The state goes through this session's host rather than being written to [model] here;
    // [isVisible] reads it from the model.
    BackendToolWindowHost.getInstance(session).setToolWindowState(id, state)
  }

  private fun propertyChanged(property: ToolWindowProperty) {
    // Every setter reports its change to the project's tool window manager, which passes it on.
    BackendServerToolWindowManager.getInstance(project).toolWindowPropertyChanged(this, property)
  }

  override fun toString(): String = "BackendToolWindow($id, $session)"
}
