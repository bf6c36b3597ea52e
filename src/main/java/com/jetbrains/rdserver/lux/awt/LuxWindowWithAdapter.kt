package com.jetbrains.rdserver.lux.awt

import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter

/**
 * A host window made to show a luxified component on the client; the client addresses it by its
 * adapter's lux id.
 */
interface LuxWindowWithAdapter {
  /**
   * This is the adapter created for this window. Its lux id is how the client names the window.
   */
  val adapter: LuxPanelAdapter
}
