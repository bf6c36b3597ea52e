package com.jetbrains.rdserver.daemon.inlays

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

/**
 * Turns the Swing component of a block inlay into a control the client shows; null leaves it to the next manager or to
 * direct transfer.
 */
interface BackendBlockInlayTransferManager {
  companion object {
    val EP: ExtensionPointName<BackendBlockInlayTransferManager> = ExtensionPointName("com.intellij.rdserver.blockInlayTransferManager")
  }

  /**
   * [lifetime] bounds the transfer; returning null hands the component on, so a manager returns
   * null for components it does not handle.
   */
  fun transferComponent(session: ClientAppSession, component: JComponent, lifetime: Lifetime): BeControl?
}
