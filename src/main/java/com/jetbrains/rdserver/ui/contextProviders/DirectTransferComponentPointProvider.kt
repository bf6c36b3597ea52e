/*
 * Chooses a popup position for a component shown through direct transfer. It produces a
 * window-relative position when the component's window is a LuxWindowWithAdapter, and an absolute
 * screen position otherwise.
 */
package com.jetbrains.rdserver.ui.contextProviders

import com.intellij.openapi.client.ClientAppSession
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.BePosition
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionDirectTransferContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rdserver.lux.awt.LuxWindowWithAdapter
import com.jetbrains.rdserver.lux.util.isUnderDirectTransfer
import com.jetbrains.rdserver.ui.BeBackendContextProvider

import java.awt.Component
import java.awt.Dimension

import javax.swing.SwingUtilities

class DirectTransferComponentPointProvider : BeBackendContextProvider {
  override fun tryGetContext(session: ClientAppSession,
                             point: RelativePoint,
                             desiredSize: Dimension?,
                             relativePosition: BePosition): BePopupPositionContext? {
    // Components not under direct transfer yield null, so this provider produces no context for
    // them.
    if (!isApplicable(point.originalComponent)) {
      return null
    }

    // windowForComponent can return null for a component with no window; the type check below then
    // fails and the screen-point branch is used.
    val window = SwingUtilities.windowForComponent(point.originalComponent)
    return if (window is LuxWindowWithAdapter) {
      // getPointOn converts the point into the window's own coordinates. Together with the
      // adapter's luxId, this places the popup relative to the transferred window rather than the
      // screen.
      val pointOn = point.getPointOn(window)
      BePopupPositionDirectTransferContext(window.adapter.luxId, pointOn.point.x, pointOn.point.y, relativePosition)
    } else {
      // Falls back to absolute screen coordinates.
      BePopupPositionScreenPointContext(point.screenPoint.x, point.screenPoint.y, relativePosition)
    }
  }

  private fun isApplicable(it: Component): Boolean {
    return isUnderDirectTransfer(it)
  }
}
