/*
 * Mirrors a top-level AWT window as an LxWindow model bound to LuxHostService's lifetime. The
 * factory fills the model with the owner reference, popup flags (tracked popup, POPUP window type,
 * unconstrained positioning), the rounded-corner parameters, Backend layout source, focusable true
 * and the creation stack. The initial minimum size and focusable state are pushed once during
 * construction. After that, the update methods must be called again whenever the window's values
 * change.
 */
package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.actionSystem.impl.PopupShowingTimeTracker
import com.intellij.ui.wayland.isUnconstrainedPopupPositioning
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxWindow
import com.jetbrains.rd.ide.model.LxWindowInfo
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.getCreationStack

import java.awt.Window

import javax.swing.JComponent
import javax.swing.RootPaneContainer

open class LuxWindowAdapter protected constructor(
  lifetime: Lifetime,
  private val windowModel: LxWindow,
  window: Window,
) : LuxComponentAdapter(lifetime, windowModel, window) {

  /**
   * This runs after the base constructor, so both window and the model are available.
   */
  init {
    updateMinimumSize()
    updateFocusableWindowState()
  }

  companion object {
    fun create(window: Window): LuxWindowAdapter =
      LuxWindowAdapter(
        LuxHostService.getInstance().lifetime,
        LxWindow(
          LuxHostService.getInstance().wrapWindowToLxRef(window.owner),
          PopupShowingTimeTracker.isTrackedPopupWindow(window),
          window.type == Window.Type.POPUP,
          isUnconstrainedPopupPositioning(window),
          window.getRoundedCornerParams(),
          LuxLayoutSource.Backend,
          true,
          LxWindowInfo(
            creationStackTrace = ((window as? RootPaneContainer)?.contentPane as? JComponent).getCreationStack(),
            componentType = window::class.java.simpleName,
          )
        ),
        window
      )
  }

  fun updateMinimumSize() {
    val size = window.minimumSize.toLx()
    if (logger.isTraceEnabled) logger.trace("Set minimumSize. Old value: ${model.minimumSize.valueOrNull}. New value: $size. Node: ${model.location}")
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
    // The new value is written through the typed windowModel, while the old value is logged from
    // model.
    windowModel.minimumSize.set(size)
  }

  fun updateFocusableWindowState() {
    // This copies AWT's focusableWindowState as is, with no logging.
    windowModel.focusableWindowState.set(window.focusableWindowState)
  }
}
