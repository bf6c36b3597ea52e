/*
 * Checks BeBackendContextProvider.getPositionFromRelativePoint, which turns a point relative to an
 * owner component into anchors on that owner and on the popup. With a 100 by 20 owner and a 40 by
 * 30 popup, the owner's bottom corners map to their anchors and a point elsewhere on the edge maps
 * to UNDEFINED. A point made from ClientPoint gives a mouse-position context instead.
 */
package com.jetbrains.rdserver.ui

import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BeComponentAnchor.BOTTOM_LEFT
import com.jetbrains.rd.ide.model.BeComponentAnchor.BOTTOM_RIGHT
import com.jetbrains.rd.ide.model.BeComponentAnchor.TOP_LEFT
import com.jetbrains.rd.ide.model.BeComponentAnchor.UNDEFINED
import com.jetbrains.rd.ide.model.BePopupPositionMousePositionContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rdserver.actions.ClientPoint
import java.awt.Dimension
import java.awt.Point
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PopupPlacementTest {
  private val owner = JPanel().apply { size = Dimension(100, 20) }

  private fun place(owner: JPanel, x: Int, y: Int, popup: Dimension? = Dimension(40, 30)) =
    BeBackendContextProvider.getPositionFromRelativePoint("7", RelativePoint(owner, Point(x, y)), popup)

  @Test
  fun `a popup is anchored where its point meets its owner's corners and edges, and to the client's mouse after the client's click`() {
    // Point (0, 20) is the owner's bottom-left corner, so the popup's top-left is anchored there.
    assertEquals(BePopupRelativePoint(UIElementId("7"), BOTTOM_LEFT, TOP_LEFT), place(owner, 0, 20))
    assertEquals(BePopupRelativePoint(UIElementId("7"), BOTTOM_RIGHT, TOP_LEFT), place(owner, 100, 20))
    // Point (70, 20) lies on the bottom edge but at no corner, so neither anchor is defined.
    assertEquals(BePopupRelativePoint(UIElementId("7"), UNDEFINED, UNDEFINED), place(owner, 70, 20))
    // A zero-size owner with no popup size is expected to anchor top-left to top-left.
    assertEquals(BePopupRelativePoint(UIElementId("7"), TOP_LEFT, TOP_LEFT), place(JPanel(), 3, 3, null))
    assertTrue(BeBackendContextProvider.getPointContext(UiClient.appSession, RelativePoint(owner, ClientPoint(5, 5))) is BePopupPositionMousePositionContext)
  }
}
