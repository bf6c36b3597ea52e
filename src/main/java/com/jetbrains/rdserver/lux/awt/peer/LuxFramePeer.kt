/*
 * Implements the frame peer, forwarding title and resizability to a LuxFrameAdapter. The state
 * always reads as NORMAL, and menu bars, maximized bounds and emulated activation are ignored.
 * Private bounds are written through the window peer's setBounds path and read back from the AWT
 * window itself.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.awt.peer

import com.jetbrains.rdserver.lux.adapter.LuxFrameAdapter
import org.jetbrains.annotations.Nls
import java.awt.Frame
import java.awt.MenuBar
import java.awt.Rectangle
import java.awt.peer.ComponentPeer
import java.awt.peer.FramePeer

class LuxFramePeer(private val frameAdapter: LuxFrameAdapter) : LuxWindowPeer(frameAdapter), FramePeer {

  override fun setTitle(title: @Nls String?) {
    // A null title is sent as an empty string.
    frameAdapter.setTitle(title ?: "")
  }

  override fun setResizable(resizeable: Boolean) {
    frameAdapter.setResizable(resizeable)
  }

  override fun setState(state: Int) {
  }

  override fun getState(): Int {
    return Frame.NORMAL
  }

  override fun setMenuBar(mb: MenuBar?) {
  }

  override fun setMaximizedBounds(bounds: Rectangle?) {
  }

  override fun setBoundsPrivate(x: Int, y: Int, width: Int, height: Int) {
    // The default operation goes through LuxWindowPeer.setBounds, which sends the position and the
    // given size to the client.
    setBounds(x, y, width, height, ComponentPeer.DEFAULT_OPERATION)
  }

  override fun getBoundsPrivate(): Rectangle {
    // This reads the AWT window's own bounds, not a value stored in the adapter.
    return adapter.window.bounds
  }

  override fun emulateActivation(activate: Boolean) {
  }

  companion object {
    fun create(frame: Frame): LuxFramePeer {
      val adapter = LuxFrameAdapter.create(frame)
      return LuxFramePeer(adapter)
    }
  }
}
