package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BePosition
import com.jetbrains.rd.ide.model.BePopupPositionMousePositionContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ui.bedsl.dsl.getText
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.contextProviders.BeBackendCustomContextProvider
import com.jetbrains.rdserver.ui.converters.Converting.edt
import com.jetbrains.rdserver.ui.converters.Converting.session
import com.intellij.ui.awt.RelativePoint
import java.awt.Point
import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class RowsAndPositionsTest {
  @Test
  fun `list rows made with the UI DSL carry their model for a remote client, not for the host's own`() {
    fun render(): Any? {
      val renderer = listCellRenderer<String> { text("Hello") }
      return (renderer.getListCellRendererComponent(JList(), "x", 0, false, false) as JComponent).getClientProperty("BE_CONTROL_MODEL")
    }
    val row = edt { ClientId.withExplicitClientId(session.clientId) { render() } }
    assertEquals(listOf("Hello"), (row as BeGrid).items.valueOrNull!!.map { (it.content as BeAbstractText).getText() })
    assertNull(edt { render() }, "the host's own list keeps its Swing row")
  }

  @Test
  fun `a popup goes where its component asks, else at the client's screen point of a clicked component`() {
    val button = JPanel()
    val point = RelativePoint(button, Point(3, 4))
    fun context() = edt { BeBackendContextProvider.getPointContext(session, point, null, BePosition.BOTTOM) }

    assertNull(context(), "a component the client has not acted on has no place")
    BeBackendCustomContextProvider.setPopupContext(button, BePopupPositionMousePositionContext())
    assertInstanceOf(BePopupPositionMousePositionContext::class.java, context())
    BeBackendCustomContextProvider.setPopupContext(button, null)

    var during: Any? = null
    BackendClientComponentHost.getInstance().withScreenBounds(button, Rectangle(100, 200, 30, 20)) { during = context() }
    assertEquals(BePopupPositionScreenPointContext(103, 204, BePosition.BOTTOM), during)
    assertNull(context(), "the client's bounds are known only while its click runs")
  }
}
