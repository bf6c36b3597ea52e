@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.awt.peer

import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import java.awt.Insets
import java.awt.peer.ContainerPeer

/**
 * A container peer: no insets of its own, and paints are held back while the container lays out.
 */
abstract class LuxContainerPeer protected constructor(adapter: LuxComponentAdapter) : LuxComponentPeer(adapter), ContainerPeer {
  /**
   * A new object is returned on each call, so callers changing it affect nothing else.
   */
  override fun getInsets(): Insets = Insets(0, 0, 0, 0)

  /**
   * Validation does not hold paints; only the layout calls below do.
   */
  override fun beginValidate() {}

  override fun endValidate() {}

  /**
   * Paints are held back from here until endLayout.
   */
  override fun beginLayout() = adapter.notifyLayoutStarts()

  override fun endLayout() = adapter.notifyLayoutFinish()
}
