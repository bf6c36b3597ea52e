// Stand-in for the IDE platform: creates the native peers of a client's windows (the IDE toolkit asks the current client's one).
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.intellij.platform.impl.toolkit

import java.awt.Dialog
import java.awt.Frame
import java.awt.GraphicsDevice
import java.awt.Window
import java.awt.peer.DialogPeer
import java.awt.peer.FramePeer
import java.awt.peer.RobotPeer
import java.awt.peer.WindowPeer

interface ClientToolkit {
  fun createWindow(target: Window): WindowPeer

  fun createDialog(target: Dialog): DialogPeer

  fun createFrame(target: Frame): FramePeer

  fun createRobot(screen: GraphicsDevice?): RobotPeer
}
