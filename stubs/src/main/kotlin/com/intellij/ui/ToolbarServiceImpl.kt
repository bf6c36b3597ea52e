// Stand-in for the IDE platform: decorates window title bars (transparent or custom); here the decoration is kept as root pane client properties.
package com.intellij.ui

import java.awt.Window
import javax.swing.JRootPane

open class ToolbarServiceImpl : ToolbarService {
  override fun setTransparentTitleBar(window: Window, rootPane: JRootPane, handlerProvider: (() -> FullScreenSupport)?, onDispose: (Runnable) -> Unit) {
    decorate(rootPane, TRANSPARENT_TITLE_BAR, onDispose)
  }

  override fun setCustomTitleBar(window: Window, rootPane: JRootPane, onDispose: (Runnable) -> Unit) {
    decorate(rootPane, CUSTOM_TITLE_BAR, onDispose)
  }

  private fun decorate(rootPane: JRootPane, key: String, onDispose: (Runnable) -> Unit) {
    rootPane.putClientProperty(key, true)
    onDispose(Runnable { rootPane.putClientProperty(key, null) })
  }

  companion object {
    const val TRANSPARENT_TITLE_BAR = "ToolbarService.transparentTitleBar"
    const val CUSTOM_TITLE_BAR = "ToolbarService.customTitleBar"
  }
}
