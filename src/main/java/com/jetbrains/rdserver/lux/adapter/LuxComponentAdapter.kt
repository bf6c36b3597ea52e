/*
 * Mirrors an AWT window onto an LxPanel model shared with a client. Position, size, visibility and
 * graphics configuration arriving from the model are applied to the window, while the window's
 * location, size, visibility, cursor and caret location are written back into the model. Incoming
 * LxEvents are converted into AWT events and dispatched under the session's client id. Painting
 * reaches the client only after bindTo has obtained a graphics adapter from a LuxHostConnection;
 * before that, a 1x1 image is returned in its place. A shared reenterLock flag keeps model-driven
 * updates from echoing back, and one nested lifetime ties the subscriptions, the binding and
 * disposal together.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.adapter

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.ide.ui.WindowFocusFrontendService
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.diagnostic.traceThrowable
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.impl.toolkit.IdeGraphicsEnvironment
import com.intellij.platform.impl.toolkit.IdeKeyboardFocusManagerPeer
import com.intellij.platform.impl.toolkit.IdeMouseInfoPeer
import com.intellij.util.ui.ImageUtil
import com.jetbrains.rd.ide.model.LxAbstractComponent
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.ide.model.LxLocalComponentId
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventBase
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.platform.codeWithMe.lux.fromLxInt
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.ui.bindable.views.listControl.utils.pathToRoot
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBindingManager
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.UnattendedHostEventHelper
import com.jetbrains.rdserver.lux.util.fromModel

import java.awt.AWTEvent
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Image
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ComponentEvent
import java.awt.event.FocusEvent
import java.awt.event.MouseEvent
import java.awt.font.TextHitInfo
import java.awt.image.BufferedImage
import java.awt.image.ColorModel
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer

import javax.swing.JPasswordField
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.event.CaretEvent
import javax.swing.event.CaretListener
import javax.swing.text.JTextComponent

import sun.awt.AWTAccessor

/**
 * Subclasses supply the model and window and may override receiveSize, sendSizeToClientIfNeeded
 * and runWithKeyEventCatching to change how size and key events are handled.
 */
abstract class LuxComponentAdapter protected constructor(
  outerLifetime: Lifetime,
  protected val model: LxPanel,
  val window: Window
) {
  companion object {
    val logger = logger<LuxComponentAdapter>()
    val paranoidLogger = Logger.getInstance("paranoid#${LuxComponentAdapter::class.java.name}")
    /**
     * Lives in the companion, so it is shared by every adapter and local component ids keep
     * increasing across instances instead of restarting per panel.
     */
    private var localComponentCounter = 0
  }

  /**
   * Nested in outerLifetime, so ending either one ends every model subscription, the focus
   * tracking and any binding created from it.
   */
  val lifetime: LifetimeDefinition = outerLifetime.createNested()
  val disposable: Disposable = lifetime.createNestedDisposable()

  /**
   * Filled by runOrQueueAfterLayout while inLayout is true, then run in insertion order and
   * cleared by notifyLayoutFinish.
   */
  private val afterLayoutActions = ArrayList<() -> Unit>()

  /**
   * While true, the receive and send methods return early, so a window change made on behalf of
   * the model is not sent back to it, and the reverse.
   */
  private var reenterLock = false

  /**
   * Set by bindTo and cleared by the binding's termination action; unbind terminates it to drop
   * the graphics adapter.
   */
  private var bindingLifetime: LifetimeDefinition? = null

  val luxId: Int = LuxHostService.getInstance().register(lifetime, this)

  private var graphicsAdapter: LuxGraphicsAdapter? = null

  /**
   * Kept so that a later drag event can be converted together with the press that started the
   * drag.
   */
  private var lastMousePressedEvent: MouseEvent? = null

  /**
   * Falls back to the window itself when it is not a RootPaneContainer, so size comparisons still
   * have a target.
   */
  protected val contentPane: Container
    get() = (window as? RootPaneContainer)?.contentPane ?: window

  init {
    logger.trace { "INIT $this" }
    paranoidLogger.traceThrowable { Throwable() }

    lifetime.onTermination(this::dispose)
    model.position.advise(lifetime) { p ->
      logger.trace { "Received position: $p. Node: ${model.location}" }
      receivePosition(p.fromLxInt())
    }
    model.size.advise(lifetime) { p ->
      logger.trace { "Received size: $p. Node: ${model.location}" }
      receiveSize(p.width, p.height)
    }
    model.events.advise(lifetime) { e ->
      logger.trace { "Received event: $e. Node: ${model.location}" }
      receiveEvent(e)
    }
    model.visible.advise(lifetime) { isVisible ->
      logger.trace { "Received visibility: $isVisible. Node: ${model.location}" }
      receiveVisibilityChange(isVisible)
    }

    // The converted value is cast to a nullable GraphicsConfiguration; setGraphicsConfiguration
    // ignores null and anything that is not a LuxGraphicsConfiguration.
    model.graphicsConfiguration.advise(lifetime) { gcModel ->
      (gcModel.fromModel() as GraphicsConfiguration?).let { setGraphicsConfiguration(it) }
    }

    model.requestRepaint.set { _ ->
      logger.trace { "Request repaint" }
      repaint()
    }

    trackInputLocation()
  }

  val session: ClientAppSession?
    get() = graphicsAdapter?.connection?.session

  private fun receiveVisibilityChange(v: Boolean) {
    if (reenterLock) return
    reenterLock = true
    try {
      window.isVisible = v
      if (v && isBound) window.repaint()
    }
    finally {
      reenterLock = false
    }
  }

  /**
   * By default it runs the action and reports false; an override returning true makes receiveEvent
   * forward a key event to unprocessedKeyEvents.
   */
  protected open fun runWithKeyEventCatching(action: () -> Unit): Boolean = false.also { action() }

  private fun receiveEvent(event: LxEvent) {
    val session = session
    if (session == null) {
      logger.error("Receive event $event for unbound component $this")
      return
    }

    // Only mouse events are dropped for a modally blocked window; key events still go through.
    if (modalBlocked && event is LxMouseEventBase) {
      logger.info("Ignoring $event for modally blocked window $window")
      return
    }

    if (runWithKeyEventCatching {
        // Only drags receive the remembered press; every other event is converted with null.
        val isDragEvent = event is LxMouseEvent && event.type === LxMouseEventType.Dragged
        val lastEvent: AWTEvent? = ClientId.withClientId(session.clientId) {
          WindowFocusFrontendService.getInstance().performActionWithFocus(true) {
            UnattendedHostEventHelper.convertAndDispatchLxEvent(session, event, window, lastMousePressedEvent.takeIf { isDragEvent })
          }
        }
        // Only a converted MOUSE_PRESSED replaces the remembered press, so later drags keep using
        // the most recent press.
        if (lastEvent?.id == MouseEvent.MOUSE_PRESSED) {
          lastMousePressedEvent = lastEvent as MouseEvent
        }
      }) {
      if (event is LxKeyEvent) {
        model.unprocessedKeyEvents.fire(event)
      }
    }
  }

  /**
   * The equality check runs before the lock check, so an unchanged location on a showing window is
   * skipped even outside a reentrant call.
   */
  private fun receivePosition(p: Point) {
    if (window.isShowing && window.location == p) {
      return
    }

    if (reenterLock) return
    reenterLock = true
    try {
      window.location = p
      // COMPONENT_MOVED is dispatched through IdeEventQueue only for a showing window, so
      // listeners see the move the model caused.
      if (window.isShowing) {
        val e = ComponentEvent(window, ComponentEvent.COMPONENT_MOVED)
        IdeEventQueue.getInstance().dispatchEvent(e)
        window.repaint()
      }
    }
    finally {
      reenterLock = false
    }
  }

  /**
   * Non-positive sizes are ignored, so 0x300 leaves the window untouched. The comparison uses the
   * content pane size, and both preferred sizes are set before validate so layout picks up the new
   * size.
   */
  protected open fun receiveSize(width: Int, height: Int) {
    val size = Dimension(width, height)

    if (width <= 0 || height <= 0) return
    if (contentPane.size == size) return

    if (reenterLock) return
    reenterLock = true
    try {
      contentPane.preferredSize = size
      window.preferredSize = size
      window.size = size
      window.validate()
      window.repaint()
    }
    finally {
      reenterLock = false
    }
  }

  /**
   * A return inside the try still passes through finally, so the lock is released even when the
   * window is not showing.
   */
  fun sendPositionToClientIfNeeded() {
    if (reenterLock) return
    reenterLock = true
    try {
      if (!window.isShowing) return
      val point = window.location.toLx()
      logger.trace { "Set position. Old value: ${model.position.valueOrNull}. New value: $point. Node: ${model.location}" }
      paranoidLogger.traceThrowable { Throwable() }
      model.position.set(point)
    }
    finally {
      reenterLock = false
    }
  }

  /**
   * Compares the size last reported by the client with initialSize or, if that is null, the
   * content pane size, and sends preferredSize rather than size. With model.size 800x600 and a
   * pane of 820x600, preferredSize becomes 820x600; when model.size is null the widths never
   * match, so a value is always sent.
   */
  open fun sendSizeToClientIfNeeded(initialSize: Dimension?) {
    if (reenterLock) return
    reenterLock = true
    try {
      val currentSize = model.size.valueOrNull
      val contentPaneSize = initialSize ?: contentPane.size
      if (currentSize?.width == contentPaneSize.width
          && currentSize.height == contentPaneSize.height) {
        return
      }

      if (window.isShowing) {
        window.revalidate()
      }

      logger.trace { "Set preferredSize. Old value: ${model.preferredSize.valueOrNull}. New value: ${contentPaneSize.toLx()}. Node: ${model.location}" }
      paranoidLogger.traceThrowable { Throwable() }
      model.preferredSize.set(contentPaneSize.toLx())
    }
    finally {
      reenterLock = false
    }
  }

  val isBound: Boolean
    get() = graphicsAdapter != null

  /**
   * Position and size are sent before binding, since they depend only on the window. The binding
   * lifetime is the intersection of this adapter's lifetime and the connection's, so it ends when
   * either one ends.
   */
  fun bindTo(connection: LuxHostConnection) {
    logger.trace { "Binding $this to $connection" }
    paranoidLogger.traceThrowable { Throwable() }

    if (isBound) {
      logger.warn("Peer is already bound")
      return
    }

    // Set initial size and position for the client
    if (window.isShowing) {
      sendPositionToClientIfNeeded()
      sendSizeToClientIfNeeded(window.size)
    }

    val lt = LifetimeDefinition(lifetime intersect connection.lifetime)
    // The opening only runs if lt is still alive; the termination action clears graphicsAdapter,
    // which makes isBound false again.
    lt.bracketIfAlive({
      graphicsAdapter = connection.bindAdapter(lt, this, model as LxAbstractComponent)
      LuxBackendLocalBindingManager.bindLocalComponentsIfNeeded(lt, this)
    }, {
      graphicsAdapter?.dispose()
      graphicsAdapter = null
      bindingLifetime = null
    })
    bindingLifetime = lt

    // Runs after graphicsAdapter is set, because setGraphicsConfiguration returns early while
    // unbound.
    guessInitialGraphicsConfiguration()
    repaint()
  }

  fun unbind() {
    logger.trace { "Unbinding $this" }
    if (!isBound) {
      logger.warn("Peer is not bound")
      return
    }
    // Terminating the binding lifetime runs the termination action registered in bindTo.
    bindingLifetime?.terminate()
  }

  val imageProxy: Image
    get() = graphicsAdapter?.backBuffer ?: createMockBuffer()

  val graphicsConfiguration
    get() = window.graphicsConfiguration

  val colorModel: ColorModel
    get() = window.graphicsConfiguration.colorModel

  val graphics: Graphics2D
    get() = graphicsAdapter?.createGraphics() ?: createMockBuffer().createGraphics()

  fun getFontMetrics(font: Font): FontMetrics? = graphicsAdapter?.getFontMetrics(font)

  fun setForeground(c: Color) {
    graphicsAdapter?.setColor(c)
  }

  fun setBackground(c: Color) {
    graphicsAdapter?.setBackground(c)
  }

  fun setFont(f: Font) {
    graphicsAdapter?.setFont(f)
  }

  /**
   * The lifetime is terminated before focus is restored, so subscriptions and the binding are gone
   * first.
   */
  fun dispose() {
    logger.trace { "Disposing $this" }
    lifetime.terminate()
    restoreFocus()
  }

  /**
   * Default focus is requested only when the window itself or one of its descendants owns focus;
   * otherwise focus is left where it is.
   */
  private fun restoreFocus() {
    val focusManager = IdeFocusManager.getGlobalInstance()

    if (!window.isFocusOwner) {
      val focusOwner = focusManager.focusOwner
      val parentOfWindow = focusOwner != null && focusOwner.pathToRoot().any { it == window }
      if (!parentOfWindow) {
        return
      }
    }

    focusManager.requestDefaultFocus(false)
  }

  /**
   * Uses window.location through locationOnScreen as the screen position of the window bounds.
   */
  private fun guessInitialGraphicsConfiguration() {
    val boundsOnScreen = window.bounds
    boundsOnScreen.location = locationOnScreen
    val ide = IdeGraphicsEnvironment.getInstance()
    val gc = ide.findGraphicsConfigurationFor(boundsOnScreen)
    setGraphicsConfiguration(gc)
  }

  /**
   * Acts only while bound, for a LuxGraphicsConfiguration that differs from the window's current
   * one. It is set on the window through AWTAccessor so that window.graphicsConfiguration reports
   * it, then passed to the adapter and repainted.
   */
  fun setGraphicsConfiguration(gc: GraphicsConfiguration?) {
    val adapter = graphicsAdapter ?: return
    if (gc == null || gc !is LuxGraphicsConfiguration) return
    if (gc == window.graphicsConfiguration) return
    logger.trace { "Setting graphics configuration for $this to $gc" }
    paranoidLogger.traceThrowable { Throwable() }
    AWTAccessor.getComponentAccessor().setGraphicsConfiguration(window, gc)
    adapter.setGraphicsConfiguration(gc)
    if (window.isVisible) {
      window.repaint()
    }
    repaint()
  }

  /**
   * Showing an unbound window first tries to bind it. Nothing happens when both the window and the
   * model, read as false when unset, already hold v.
   */
  fun setVisible(v: Boolean) {
    if (v && !isBound)
      LuxHostService.getInstance().bindIfPossible(this)

    if (v == window.isVisible && v == model.visible.valueOrDefault(false)) {
      return
    }
    logger.trace { "Set visibility. Old value: ${model.visible.valueOrNull}. New value: $v. Node: ${model.location}" }
    paranoidLogger.traceThrowable { Throwable() }
    window.isVisible = v

    // When another update already holds the lock, the model is not written, so a visibility change
    // coming from the model is not sent back.
    if (!reenterLock) {
      reenterLock = true
      try {
        model.visible.set(v)
      }
      finally {
        reenterLock = false
      }
    }

    if (v) {
      repaint()
    }
  }

  /**
   * Returns true without delivering focus when lightweightChild already owns it.
   */
  fun requestFocus(
    lightweightChild: Component,
    temporary: Boolean,
    focusedWindowChangeAllowed: Boolean,
    time: Long,
    cause: FocusEvent.Cause
  ): Boolean {
    val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    val compo: Component? = kfm.focusOwner
    if (compo == lightweightChild) return true
    return IdeKeyboardFocusManagerPeer.deliverFocus(compo, lightweightChild, window, temporary, focusedWindowChangeAllowed, time, cause)
  }

  fun flush() {
    graphicsAdapter?.flush()
  }

  /**
   * Skipped during layout, since notifyLayoutFinish repaints the window afterwards. Otherwise it
   * paints the window into a new adapter graphics and flushes it.
   */
  fun repaint() {
    if (inLayout) return
    if (!isBound) {
      return
    }

    paint(graphicsAdapter?.createGraphics())
    graphicsAdapter?.flush()
  }

  /**
   * Uses the component under the mouse, falling back to the default cursor when there is none or
   * it has no cursor.
   */
  fun updateCursor() {
    val compo = IdeMouseInfoPeer.getComponentUnderCursor();
    model.cursor.set((compo?.cursor ?: Cursor.getDefaultCursor()).toLx())
  }

  fun paint(g: Graphics?) {
    window.paint(g)
  }

  fun print(g: Graphics?) {
    window.print(g)
  }

  /**
   * Returns window.location as the screen location.
   */
  val locationOnScreen
    get() = window.location

  /**
   * Returns the current window size as the minimum size.
   */
  val minimumSize
    get() = window.size

  /**
   * When true, receiveEvent drops incoming mouse events.
   */
  internal var modalBlocked = false

  private var inLayout = false

  fun notifyLayoutStarts() {
    inLayout = true
  }

  fun notifyLayoutFinish() {
    inLayout = false
    for (action in afterLayoutActions) action()
    afterLayoutActions.clear()
    if (window.isVisible) window.repaint()
  }

  fun runOrQueueAfterLayout(runnable: () -> Unit) {
    if (inLayout) afterLayoutActions.add(runnable) else runnable()
  }

  /**
   * The id comes from the shared counter; addUnique keys the model entry by that id for the given
   * lifetime.
   */
  fun addLocalComponent(lifetime: Lifetime, localComponentModel: LxLocalComponent): LxLocalComponentId {
    val id = LxLocalComponentId(localComponentCounter++)
    model.localComponents.addUnique(lifetime, id, localComponentModel)
    logger.trace { "Add local component: ${localComponentModel::class.java.name}, id = $id to $this" }
    return id
  }

  /**
   * Reports the focus owner only while the focused window is this window, and null otherwise.
   * Repeats of the same component are filtered by identity, and the listener runs inside
   * WriteIntentReadAction. On termination the listener is removed and null is reported, so the
   * consumer can detach from its last target.
   */
  private fun trackFocusedComponentInWindow(window: Window, lifetime: Lifetime, listener: Consumer<Component?>) {
    val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()

    val kfmListener = object : PropertyChangeListener {
      private var currentFocusOwner: Component? = null

      override fun propertyChange(evt: PropertyChangeEvent) {
        when (evt.propertyName) {
          "focusOwner", "focusedWindow" -> {
            val focusOwner = kfm.focusedWindow?.let {
              if (it === window) kfm.focusOwner else null
            }

            if (focusOwner !== currentFocusOwner) {
              currentFocusOwner = focusOwner
              WriteIntentReadAction.run { listener.accept(focusOwner) }
            }
          }
        }
      }
    }

    lifetime.bracketIfAlive(
      opening = {
        kfm.addPropertyChangeListener(kfmListener)
      },
      terminationAction = {
        kfm.removePropertyChangeListener(kfmListener)
        listener.accept(null)
      }
    )
  }

  /**
   * Only editable text components that are not password fields become input targets; the caret
   * listener moves with the target, and each change publishes the caret location as inputLocation.
   */
  private fun trackInputLocation() {
    trackFocusedComponentInWindow(window, lifetime, object : Consumer<Component?>, CaretListener {
      private var currentInputMethodTarget: JTextComponent? = null
      private val inputLocationUpdateScheduled = AtomicBoolean()

      override fun accept(focusedComponent: Component?) {
        val inputMethodTarget = (focusedComponent as? JTextComponent)?.let {
          if (it.isEditable && it !is JPasswordField) it else null
        }
        if (currentInputMethodTarget !== inputMethodTarget) {
          currentInputMethodTarget?.removeCaretListener(this)
          inputMethodTarget?.addCaretListener(this)
          currentInputMethodTarget = inputMethodTarget
          // Called with null so the new location, or null when there is no target, is published
          // right away without waiting for a caret move.
          caretUpdate(null)
        }
      }

      override fun caretUpdate(e: CaretEvent?) {
        // Coalesces caret updates so at most one invokeLater is pending; the flag is reset inside
        // the runnable before the location is read, so later caret moves schedule a new update.
        if (!inputLocationUpdateScheduled.compareAndSet(false, true)) return
        SwingUtilities.invokeLater {
          if (lifetime.isNotAlive) return@invokeLater
          inputLocationUpdateScheduled.set(false)
          // Prefers the input method text location at offset 0, converted from screen to window
          // coordinates. Without it, a zero-size rectangle at the target's bottom-left is used: a
          // 20px tall field at (100,50) in the window gives (100,70,0,0).
          model.inputLocation.set(currentInputMethodTarget?.let { target ->
            val windowRect = target.inputMethodRequests?.getTextLocation(TextHitInfo.beforeOffset(0))
                               ?.let { location ->
                                 val pointOnScreen = location.location.also { SwingUtilities.convertPointFromScreen(it, window) }
                                 val size = location.size
                                 Rectangle(pointOnScreen, size)
                               }
                             ?: SwingUtilities.convertRectangle(target, Rectangle(0, target.height, 0, 0), window)
            windowRect.toLx()
          })
        }
      }
    })
  }

  /**
   * Returns 0 while unbound.
   */
  fun drawOperationsCollected() = graphicsAdapter?.drawOperationsCollected() ?: 0

  fun clearDrawOperations() = graphicsAdapter?.clear()

  /**
   * Creates a 1x1 RGB image for the window's graphics configuration, used by imageProxy and
   * graphics when there is no graphics adapter.
   */
  private fun createMockBuffer(): BufferedImage {
    return ImageUtil.createImage(graphicsConfiguration, 1, 1, BufferedImage.TYPE_INT_RGB)
  }

  override fun toString() = "${javaClass.simpleName}(${if (isBound) "bound" else "unbound"}, id=$luxId, window=${window.javaClass.simpleName})"
}
