/*
 * Implements the dialog peer on top of the window peer, backed either by an adapter built from a
 * Dialog or by an existing panel adapter. Title, resizability and modal blocking take effect only
 * when the adapter is a LuxDialogAdapter; with a panel adapter these calls do nothing.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.awt.peer

import com.jetbrains.rd.platform.codeWithMe.lux.util.getPeer
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxDialogAdapter
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import org.jetbrains.annotations.Nls
import java.awt.Dialog
import java.awt.Window
import java.awt.peer.DialogPeer
import java.awt.peer.WindowPeer

class LuxDialogPeer private constructor(adapter : LuxComponentAdapter) : LuxWindowPeer(adapter), DialogPeer {

  /**
   * The safe cast runs on every access and yields null for panel adapters.
   */
  private val dialogAdapter: LuxDialogAdapter? get() = adapter as? LuxDialogAdapter

  override fun setTitle(title: @Nls String?) {
    dialogAdapter?.setTitle(title)
  }

  override fun setResizable(resizeable: Boolean) {
    dialogAdapter?.setResizable(resizeable)
  }

  override fun blockWindows(windows: List<Window>) {
    // With no dialog adapter there is no blocker, so nothing is blocked.
    val dialog = dialogAdapter?.dialog ?: return
    // Windows without a peer are skipped; on LuxWindowPeer the call just sets the adapter's
    // modalBlocked flag.
    windows.forEach { (getPeer(it) as WindowPeer?)?.setModalBlocked(dialog, true) }
  }

  companion object {
    fun create(dialog: Dialog): LuxDialogPeer {
      val adapter = LuxDialogAdapter.create(dialog)
      return LuxDialogPeer(adapter)
    }

    /**
     * The panel adapter is reused as is; no dialog adapter is created.
     */
    fun createForPanel(adapter: LuxPanelAdapter): LuxDialogPeer {
      return LuxDialogPeer(adapter)
    }
  }
}
