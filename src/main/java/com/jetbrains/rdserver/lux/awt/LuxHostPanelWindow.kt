package com.jetbrains.rdserver.lux.awt

import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import java.awt.Component
import java.awt.Container
import java.awt.Window
import javax.swing.JWindow

/**
 * A plain window that hosts a luxified component, for owners that a dialog cannot have; otherwise
 * as [LuxHostPanelDialog].
 */
class LuxHostPanelWindow(
  lifetime: Lifetime,
  owner: Window?,
  component: Component,
  realParent: Container?,
  layoutSource: LuxLayoutSource,
  focusableOnFrontend: Boolean,
) : JWindow(owner), LuxWindowWithAdapter {
  /**
   * The property initializer runs before the init block, so the adapter already exists when the
   * focus state and content pane are set below.
   */
  override val adapter: LuxPanelAdapter = LuxPanelAdapter.create(lifetime, component, this, realParent, layoutSource, focusableOnFrontend)

  init {
    // The host window is focusable only when the frontend window is.
    focusableWindowState = focusableOnFrontend
    contentPane = LuxContentPaneWrapper(lifetime, component)
  }
}
