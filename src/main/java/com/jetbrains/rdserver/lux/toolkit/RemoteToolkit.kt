/*
 * Creates the AWT window, dialog, frame and robot peers for the remote toolkit. For windows and
 * dialogs it picks a panel-backed peer when the target is a Lux host panel, and a plain peer
 * otherwise. The window, dialog and frame peers all go through peerSetup, which registers the peer
 * with IdeToolkit and requests vsync for its target. createWindow also turns on true double
 * buffering on the root pane through reflection.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.toolkit

import com.intellij.platform.impl.toolkit.ClientToolkit
import com.intellij.platform.impl.toolkit.IdeToolkit
import com.jetbrains.rd.platform.codeWithMe.lux.util.setField
import com.jetbrains.rdserver.lux.awt.LuxHostPanelDialog
import com.jetbrains.rdserver.lux.awt.LuxHostPanelWindow
import com.jetbrains.rdserver.lux.awt.peer.LuxDialogPeer
import com.jetbrains.rdserver.lux.awt.peer.LuxFramePeer
import com.jetbrains.rdserver.lux.awt.peer.LuxRobotPeer
import com.jetbrains.rdserver.lux.awt.peer.LuxWindowPeer
import com.sun.java.swing.SwingUtilities3
import java.awt.Dialog
import java.awt.Frame
import java.awt.GraphicsDevice
import java.awt.Window
import java.awt.peer.DialogPeer
import java.awt.peer.RobotPeer
import java.awt.peer.WindowPeer
import javax.swing.RootPaneContainer

class RemoteToolkit : ClientToolkit {
  override fun createWindow(target: Window): WindowPeer {
    // Host panel windows carry their own adapter, so their peer is built from that adapter rather
    // than from the window itself.
    val peer =
      if (target is LuxHostPanelWindow) {
        LuxWindowPeer.createForPanel(target.adapter)
      } else {
        LuxWindowPeer.create(target)
      }

    peerSetup(peer, target)

    // Requires every target window to be a RootPaneContainer with a non-null root pane.
    with(target as RootPaneContainer) {
      // Force true double buffering for root pane
      rootPane!!.setField("useTrueDoubleBuffering", true)
    }

    return peer
  }

  override fun createDialog(target: Dialog): DialogPeer {
    val peer =
      if (target is LuxHostPanelDialog) {
        LuxDialogPeer.createForPanel(target.adapter)
      } else {
        LuxDialogPeer.create(target)
      }

    peerSetup(peer, target)

    return peer
  }

  override fun createFrame(target: Frame): LuxFramePeer {
    val peer = LuxFramePeer.create(target)

    peerSetup(peer, target)

    return peer
  }

  /**
   * Shared by the three window-like factories, and runs before each returns its peer, so every
   * peer handed out is known to IdeToolkit for its target.
   */
  private fun peerSetup(peer: LuxWindowPeer, target: Window) {
    IdeToolkit.getInstance().peerCreated(target, peer)
    // Force vsync
    SwingUtilities3.setVsyncRequested(target, true)
  }

  /**
   * The screen argument is ignored, and each call returns a new LuxRobotPeer.
   */
  override fun createRobot(screen: GraphicsDevice?): RobotPeer = LuxRobotPeer()
}
