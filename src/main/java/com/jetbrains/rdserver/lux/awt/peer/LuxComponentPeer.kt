/*
 * Implements the AWT component peer by forwarding painting, visibility, colors, fonts, graphics
 * and focus to a LuxComponentAdapter instead of a native widget. The peer keeps no state of its
 * own beyond the adapter, so every mutable setting lives there. Many queries return fixed answers:
 * never obscured, not focusable, no wheel scrolling and no reparenting. The buffer strategy uses
 * the adapter's image proxy as the back buffer, and a flip only flushes the adapter. Focus
 * requests go either straight to the adapter or through the standard keyboard focus manager peer
 * decision, depending on a registry flag.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.awt.peer

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.impl.toolkit.IdeToolkit
import com.intellij.util.ui.ImageUtil
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.awt.graphics.LuxVolatileImage
import sun.awt.KeyboardFocusManagerPeerImpl
import sun.java2d.pipe.Region
import java.awt.AWTEvent
import java.awt.BufferCapabilities
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Image
import java.awt.Point
import java.awt.Transparency
import java.awt.event.FocusEvent
import java.awt.event.PaintEvent
import java.awt.image.BufferedImage
import java.awt.image.ColorModel
import java.awt.peer.ComponentPeer
import java.awt.peer.ContainerPeer

/**
 * Subclasses pick the concrete adapter in their factories, and every peer call below resolves
 * through it.
 */
abstract class LuxComponentPeer protected constructor(val adapter: LuxComponentAdapter) : ComponentPeer {
  init {
    // The check keeps toString, which also renders the adapter, from being built unless tracing is
    // on.
    if (logger.isTraceEnabled) {
      logger.trace("Creating ${this}")
    }
  }

  override fun isObscured(): Boolean {
    return false
  }

  override fun canDetermineObscurity(): Boolean {
    return false
  }

  override fun setVisible(v: Boolean) {
    adapter.setVisible(v)
  }

  override fun setEnabled(e: Boolean) {
  }

  override fun paint(g: Graphics) {
    adapter.paint(g)
  }

  override fun print(g: Graphics) {
    adapter.print(g)
  }

  /**
   * Bounds are not applied at this level; LuxWindowPeer overrides this to send position and size
   * to the client.
   */
  override fun setBounds(x: Int, y: Int, width: Int, height: Int, op: Int) {
  }

  override fun handleEvent(e: AWTEvent) {
    // Only paint events are acted on, and they request an adapter repaint rather than painting
    // synchronously; all other events are dropped.
    if (e is PaintEvent) {
      adapter.repaint()
    }
  }

  override fun coalescePaintEvent(e: PaintEvent?) {
  }

  override fun getLocationOnScreen(): Point {
    return adapter.locationOnScreen
  }

  override fun getPreferredSize(): Dimension {
    // The preferred size is the adapter's minimum size, read through getMinimumSize below.
    return minimumSize
  }

  override fun getMinimumSize(): Dimension {
    return adapter.minimumSize
  }

  override fun getColorModel(): ColorModel {
    return adapter.colorModel
  }

  override fun getGraphics(): Graphics2D {
    return adapter.graphics
  }

  override fun dispose() {
    adapter.dispose()
  }

  override fun getFontMetrics(font: Font?): FontMetrics? {
    // A null font yields null metrics without reaching the adapter.
    if (font == null) return null
    return adapter.getFontMetrics(font)
  }

  override fun setForeground(c: Color?) {
    // A null color or font is ignored, so the adapter keeps whatever value it had before.
    if (c == null) return
    adapter.setForeground(c)
  }

  override fun setBackground(c: Color?) {
    if (c == null) return
    adapter.setBackground(c)
  }

  override fun setFont(f: Font?) {
    if (f == null) return
    adapter.setFont(f)
  }

  override fun updateCursorImmediately() {
    adapter.updateCursor()
  }

  override fun requestFocus(
    lightweightChild: Component, 
    temporary: Boolean, 
    focusedWindowChangeAllowed: Boolean, 
    time: Long, 
    cause: FocusEvent.Cause
  ): Boolean {
    // When the registry flag is set the adapter decides the whole request; otherwise the adapter's
    // window acts as the heavyweight for the shared AWT logic.
    if (Registry.`is`("lux.focus.old.logic")) {
      return adapter.requestFocus(lightweightChild, temporary, focusedWindowChangeAllowed, time, cause)
    }

    val heavyweight = adapter.window
    var res = KeyboardFocusManagerPeerImpl.shouldNativelyFocusHeavyweight(
      heavyweight, 
      lightweightChild, 
      temporary, 
      focusedWindowChangeAllowed, 
      time, 
      cause
    )
    // SNFH_SUCCESS_HANDLED means the request is already satisfied, so it returns true with no
    // delivery. SNFH_SUCCESS_PROCEED delivers focus, passing the current owner from the IDE
    // toolkit's focus manager peer. Any other code returns false.
    return when (res) {
      KeyboardFocusManagerPeerImpl.SNFH_SUCCESS_HANDLED -> true
      KeyboardFocusManagerPeerImpl.SNFH_SUCCESS_PROCEED -> {
        val currentFocusOwner = IdeToolkit.getInstance().getKeyboardFocusManagerPeer().getCurrentFocusOwner()
        KeyboardFocusManagerPeerImpl.deliverFocus(lightweightChild, heavyweight, temporary, focusedWindowChangeAllowed, time, cause, currentFocusOwner)
      }
      else -> false
    }
  }

  override fun isFocusable(): Boolean {
    return false
  }

  override fun createImage(width: Int, height: Int): BufferedImage {
    // Offscreen images are opaque and use the adapter's graphics configuration.
    return ImageUtil.createImage(
      graphicsConfiguration,
      width, height,
      Transparency.OPAQUE)
  }

  override fun createVolatileImage(width: Int, height: Int): LuxVolatileImage {
    return LuxVolatileImage(graphicsConfiguration, width, height, Transparency.OPAQUE)
  }

  override fun getGraphicsConfiguration(): GraphicsConfiguration {
    return adapter.graphicsConfiguration
  }

  override fun handlesWheelScrolling(): Boolean {
    return false
  }

  override fun createBuffers(numBuffers: Int, caps: BufferCapabilities?) {
  }

  override fun getBackBuffer(): Image {
    // Drawing into this proxy and then calling flip, which flushes the adapter, is the whole
    // buffer cycle; createBuffers and destroyBuffers do nothing.
    return adapter.imageProxy
  }

  override fun flip(x1: Int, y1: Int, x2: Int, y2: Int, flipAction: BufferCapabilities.FlipContents?) {
    // The rectangle and flip contents are ignored, so every flip flushes the adapter in full.
    adapter.flush()
  }

  override fun destroyBuffers() {
  }

  override fun reparent(newContainer: ContainerPeer?) {
  }

  override fun isReparentSupported(): Boolean {
    return false
  }

  override fun layout() {
  }
  
  override fun applyShape(shape: Region?) {
  }

  override fun setZOrder(above: ComponentPeer?) {
  }

  override fun updateGraphicsData(gc: GraphicsConfiguration?): Boolean {
    // A null configuration is passed through to the adapter unchanged.
    adapter.setGraphicsConfiguration(gc)
    return false;
  }

  override fun toString(): String {
    // Only the last dot-separated segment is kept, for example "LuxFramePeer(adapter=...)".
    val name = this::class.java.name
    return "${name.split(".").last()}(adapter=${adapter})"
  }

  /**
   * The peer's lifetime is tied to the adapter's Disposable rather than a separate one.
   */
  val disposable: Disposable
    get() = adapter.disposable

  companion object {
    /**
     * One logger is shared by every subclass through the protected static accessor.
     */
    @JvmStatic
    protected val logger = Logger.getInstance(LuxComponentPeer::class.java)
  }
}
