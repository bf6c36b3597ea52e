/*
 * Applies the transparent or custom title bar only when the process is not a remote development
 * host and the current client id is local. Otherwise both calls do nothing.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.AppMode
import com.intellij.ui.FullScreenSupport
import com.intellij.ui.ToolbarServiceImpl

import java.awt.Window

import javax.swing.JRootPane

class LuxToolbarService : ToolbarServiceImpl() {

  /**
   * Re-evaluated on each call, so it follows whichever client id is current then.
   */
  private val hasToSetTitleBar: Boolean get() =
    !AppMode.isRemoteDevHost() && ClientId.isCurrentlyUnderLocalId

  override fun setTransparentTitleBar(
    window: Window,
    rootPane: JRootPane,
    handlerProvider: (() -> FullScreenSupport)?,
    onDispose: (Runnable) -> Unit
  ) {
    if (hasToSetTitleBar) {
      super.setTransparentTitleBar(window, rootPane, handlerProvider, onDispose)
    }
  }


  override fun setCustomTitleBar(window: Window, rootPane: JRootPane, onDispose: (Runnable) -> Unit) {
    if (hasToSetTitleBar) {
      super.setCustomTitleBar(window, rootPane, onDispose)
    }
  }
}
