// Stand-in for the IDE platform: the application service that decorates window title bars, which an IDE mode may override.
package com.intellij.ui

import java.awt.Window
import javax.swing.JRootPane

interface ToolbarService {
  fun setTransparentTitleBar(window: Window, rootPane: JRootPane, handlerProvider: (() -> FullScreenSupport)?, onDispose: (Runnable) -> Unit)

  fun setCustomTitleBar(window: Window, rootPane: JRootPane, onDispose: (Runnable) -> Unit)
}
