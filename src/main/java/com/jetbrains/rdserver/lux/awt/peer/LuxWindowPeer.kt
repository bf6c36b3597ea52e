/*
 * Implements the window peer shared by frames and dialogs. Visibility and bounds changes become
 * position and size messages to the client through the adapter. Modal blocking is a flag on the
 * adapter, and window updates trigger a repaint. Disposal first hands focus to an owner window,
 * then tells the IDE toolkit that the peer is gone, then disposes the adapter. Stacking order,
 * opacity, icons and always-on-top changes are ignored.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.awt.peer

import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.impl.toolkit.IdeToolkit
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import com.jetbrains.rdserver.lux.adapter.LuxWindowAdapter
import java.awt.Dialog
import java.awt.Dimension
import java.awt.GraphicsConfiguration
import java.awt.Window
import java.awt.peer.WindowPeer

open class LuxWindowPeer protected constructor(adapter : LuxComponentAdapter) : LuxContainerPeer(adapter), WindowPeer {
  override fun toFront() {
  }

  override fun toBack() {
  }

  override fun updateAlwaysOnTopState() {
  }

  /**
   * Only a LuxWindowAdapter is updated; panel adapters are skipped, as in updateMinimumSize below.
   */
  override fun updateFocusableWindowState() {
    (adapter as? LuxWindowAdapter)?.updateFocusableWindowState()
  }

  override fun setModalBlocked(blocker: Dialog?, blocked: Boolean) {
    // The blocking dialog is not recorded, only whether the window is blocked.
    adapter.modalBlocked = blocked
  }

  override fun updateMinimumSize() {
    (adapter as? LuxWindowAdapter)?.updateMinimumSize()
  }

  override fun updateIconImages() {
  }

  override fun setOpacity(opacity: Float) {}

  override fun setOpaque(isOpaque: Boolean) {}

  override fun repositionSecurityWarning() {}

  override fun updateWindow() {
    adapter.repaint()
  }

  override fun dispose() {
    // Focus moves first, while this window can still report that it is focused, and the adapter is
    // disposed last through super.
    transferFocusToOwnerWindow()
    IdeToolkit.getInstance().peerDisposed((adapter.window), this)
    super.dispose()
  }

  override fun setVisible(v: Boolean) {
    // Position and size go to the client before visibility changes, with the size taken from the
    // window's current size.
    adapter.sendPositionToClientIfNeeded()
    adapter.sendSizeToClientIfNeeded(adapter.window.size)
    super.setVisible(v)
  }

  override fun setBounds(x: Int, y: Int, width: Int, height: Int, op: Int) {
    // x, y and op are ignored: the adapter sends its own position, and only width and height are
    // used, so setBounds(10, 20, 800, 600, op) sends Dimension(800, 600).
    adapter.sendPositionToClientIfNeeded()
    adapter.sendSizeToClientIfNeeded(Dimension(width, height))
  }

  fun getAppropriateGraphicsConfiguration(gc: GraphicsConfiguration?): GraphicsConfiguration? {
    // The configuration is returned unchanged.
    return gc
  }

  private fun transferFocusToOwnerWindow() {
    // Focus is handed on only when this window currently holds it.
    if (!adapter.window.isFocused) {
      return
    }
    var windowOwner = adapter.window.owner
    // The walk climbs past owners that are not focusable but stops at a top-level owner even if it
    // is unfocusable; for example, a dialog owned by an unfocusable window owned by a frame
    // resolves to the frame.
    while (windowOwner != null && windowOwner.owner != null && !windowOwner.isFocusableWindow) {
      windowOwner = windowOwner.owner
    }
    if (windowOwner == null) {
      // Ownerless windows fall back to the last focused IDE window.
      windowOwner = IdeFocusManager.getGlobalInstance().lastFocusedIdeWindow
    }
    // A top-level owner that is still not focusable gets no focus request.
    if (windowOwner != null && windowOwner.isFocusableWindow) {
      windowOwner.requestFocus()
    }
  }

  companion object {
    fun create(window: Window): LuxWindowPeer {
      // create builds a LuxWindowAdapter for the window, while createForPanel wraps an existing
      // panel adapter.
      val adapter = LuxWindowAdapter.create(window)
      return LuxWindowPeer(adapter)
    }

    fun createForPanel(adapter: LuxPanelAdapter): LuxWindowPeer {
      return LuxWindowPeer(adapter)
    }
  }
}
