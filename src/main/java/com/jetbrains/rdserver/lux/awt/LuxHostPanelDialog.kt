package com.jetbrains.rdserver.lux.awt

import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import java.awt.Component
import java.awt.Container
import java.awt.Window
import javax.swing.JDialog

/**
 * An undecorated dialog that hosts a luxified component; the client draws it in place of the
 * component, and the toolkit gives it a peer bound to [adapter].
 */
class LuxHostPanelDialog(
  lifetime: Lifetime,
  owner: Window?,
  component: Component,
  realParent: Container?,
  layoutSource: LuxLayoutSource,
  focusableOnFrontend: Boolean,
) : JDialog(owner), LuxWindowWithAdapter {
  /**
   * Initialized before init runs, so the adapter exists before the content pane is set.
   */
  override val adapter: LuxPanelAdapter = LuxPanelAdapter.create(lifetime, component, this, realParent, layoutSource, focusableOnFrontend)

  init {
    isUndecorated = true
    // The window takes focus only when the client side may focus it.
    focusableWindowState = focusableOnFrontend
    contentPane = LuxContentPaneWrapper(lifetime, component)
  }
}
