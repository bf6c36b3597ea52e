package com.jetbrains.rdserver.ui.contextProviders

import com.intellij.openapi.client.ClientAppSession
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.BePosition
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import java.awt.Dimension
import javax.swing.JComponent

/**
 * Answers for components that were given a popup context of their own ([setPopupContext]), else
 * for components a client action is running on, at the client's screen point.
 */
class BeBackendCustomContextProvider : BeBackendContextProvider {
  override fun tryGetContext(session: ClientAppSession,
                             point: RelativePoint,
                             desiredSize: Dimension?,
                             relativePosition: BePosition): BePopupPositionContext? {
    val component = point.originalComponent as? JComponent ?: return null
    (component.getClientProperty(POPUP_CONTEXT) as? BePopupPositionContext)?.let { return it }
    // Outside withScreenBounds there are no bounds, and this provider gives no context.
    val bounds = BackendClientComponentHost.getInstance().getScreenBounds(component) ?: return null
    // The point is relative to the component, so it is offset by the component's client screen
    // origin. For example, bounds at (100, 50) and a point at (10, 5) give (110, 55).
    return BePopupPositionScreenPointContext(bounds.x + point.originalPoint.x, bounds.y + point.originalPoint.y, relativePosition)
  }

  companion object {
    private const val POPUP_CONTEXT = "BeBackendCustomContextProvider.popupContext"

    /** Popups shown relative to [component] take [context], until it is set to null. */
    fun setPopupContext(component: JComponent, context: BePopupPositionContext?) {
      // A null context removes the client property.
      component.putClientProperty(POPUP_CONTEXT, context)
    }
  }
}
