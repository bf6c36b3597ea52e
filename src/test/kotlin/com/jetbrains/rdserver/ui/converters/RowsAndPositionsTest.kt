/*
 * Checks two things the host works out for a remote client: how list rows rendered with the UI DSL
 * reach it, and where a popup is placed. The row test converts a JList whose renderer was made
 * under the session's client id, then reads the row's model. The popup tests ask
 * BeBackendContextProvider.getPointContext for a RelativePoint and compare the context it returns.
 * That result depends on state set around the call: a context stored on the component, screen
 * bounds given for the length of withScreenBounds, or an editor the client shows.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.jetbrains.ide.model.uiautomation.BeEditorImpl
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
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
  fun `list rows made with the UI DSL for a remote client reach it as their own models, and the host's own rows stay Swing`() {
    val lifetime = LifetimeDefinition()
    val grid = edt {
      // The renderer is built inside withExplicitClientId for the session's client, so its row
      // reaches the client as a model showing the renderer's "Hello", not the list value "Hi".
      val list = ClientId.withExplicitClientId(session.clientId) { JList(arrayOf("Hi")).apply { cellRenderer = listCellRenderer { text("Hello") } } }
      list.toBeModel(TrackOptions(session), lifetime)
    } as BeTreeGrid
    // The list has one item and one column, so the grid is expected to hold exactly one row with
    // one cell.
    val cell = grid.fakeRoot.children.single().columnElements.single()
    assertEquals(listOf("Hello"), (cell as BeGrid).items.valueOrNull!!.map { (it.content as BeAbstractText).getText() })
    lifetime.terminate()

    // The same renderer built without the client id, as the host's own, is expected to give a
    // Swing row with no "BE_CONTROL_MODEL" client property.
    val hostRow = edt { listCellRenderer<String> { text("Hello") }.getListCellRendererComponent(JList(), "x", 0, false, false) as JComponent }
    assertNull(hostRow.getClientProperty("BE_CONTROL_MODEL"), "the host's own list keeps its Swing row")
  }

  @Test
  fun `a popup goes where its component asks, else at the client's screen point of a clicked component`() {
    val button = JPanel()
    val point = RelativePoint(button, Point(3, 4))
    // context() runs the lookup on the event thread on each call, so each assertion sees the state
    // set just before it.
    fun context() = edt { BeBackendContextProvider.getPointContext(session, point, null, BePosition.BOTTOM) }

    assertNull(context(), "a component the client has not acted on has no place")
    // A context stored on the component is returned as it is; clearing it with null keeps it from
    // deciding the screen-point case below.
    BeBackendCustomContextProvider.setPopupContext(button, BePopupPositionMousePositionContext())
    assertInstanceOf(BePopupPositionMousePositionContext::class.java, context())
    BeBackendCustomContextProvider.setPopupContext(button, null)

    var during: Any? = null
    // With the client's bounds at (100, 200), the point (3, 4) inside the component becomes screen
    // point 100 + 3 = 103, 200 + 4 = 204, with BOTTOM passed through.
    BackendClientComponentHost.getInstance().withScreenBounds(button, Rectangle(100, 200, 30, 20)) { during = context() }
    assertEquals(BePopupPositionScreenPointContext(103, 204, BePosition.BOTTOM), during)
    assertNull(context(), "the client's bounds are known only while its click runs")
  }

  @Test
  fun `a popup over an editor the client shows is anchored to its line and column, and at a place the host guessed in it goes where the client is`() {
    // The editor is created on the event thread over a two-line document and released in the
    // finally block, even when an assertion fails.
    val editor = edt { EditorFactory.getInstance().createEditor(DocumentImpl("a\nbb\n"), TestHost.project, EditorKind.MAIN_EDITOR) }
    val lifetime = LifetimeDefinition()
    fun context(point: RelativePoint) = edt { BeBackendContextProvider.getPointContext(session, point, null, BePosition.BOTTOM) }
    try {
      assertNull(context(RelativePoint(editor.contentComponent, Point(8, 16))), "an editor the client does not show gives no place")
      val model = edt { editor.contentComponent.toBeModel(TrackOptions(session), lifetime) } as BeEditorImpl
      // Looks up the editor the client shows for the converted model's editorId; the !! fails the
      // test if there is none.
      val shown = BackendEditorHost.getInstance(session).tryGetOwnRemoteEditor(model.editorId)!!
      // The same point is expected to map to BeEditorAnchor(1, 1, false) in the editor the client
      // shows, whereas in the editor created first it gave no context.
      assertEquals(BePopupPositionEditorAnchorContext(BeEditorAnchor(1, 1, false), model.editorId, BePosition.BOTTOM),
                   context(RelativePoint(shown.contentComponent, Point(8, 16))))
      // The popup location is guessed under the client's id; a point chosen this way gets only an
      // editor context, with no line and column.
      val guessed = edt { ClientId.withExplicitClientId(session.clientId) { JBPopupFactory.getInstance().guessBestPopupLocation(shown) } }
      assertEquals(BePopupPositionEditorContext(model.editorId, BePosition.BOTTOM), context(guessed))
    }
    finally {
      lifetime.terminate()
      edt { EditorFactory.getInstance().releaseEditor(editor) }
    }
  }
}
