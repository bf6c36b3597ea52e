/*
 * Registers a tool window for the controller's client whose panel is marked for direct transfer
 * and holds a label and a real editor, then follows it to the client. It finds the window in the
 * client's toolWindowModel, activates it, takes the BeneluxView from its tab, and uses LuxScreen
 * to show that component and wait for "Problems" to be drawn. Last it checks that the embedded
 * editor arrives as a local BeEditor control that BackendEditorHost maps back to the same
 * document. The window and editor are removed in finally.
 */
package com.jetbrains.rdserver.lux

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.RegisterToolWindowTaskData
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.RemoteTransferUIManager
import com.jetbrains.ide.model.uiautomation.BeEditorImpl
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.ide.model.toolWindowModel
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ide.Controller
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test

@Tag("lux")
class DirectTransferTest {
  @Test
  fun `a panel of the controller's tool window goes to its client by direct transfer, drawn there, with its editor bound as a control of the client's own`() =
    LuxScreen().use { screen ->
      val connection = Controller.connection
      val clientId = Controller.appSession.clientId
      val manager = ToolWindowManager.getInstance(TestHost.project)
      val id = "Problems View"
      val document = DocumentImpl("val x = 1\n")
      val editor = onEdt { EditorFactory.getInstance().createEditor(document, TestHost.project, EditorKind.MAIN_EDITOR) }
      val panel = JPanel(BorderLayout()).apply {
        add(JLabel("Problems"), BorderLayout.NORTH)
        add(editor.component, BorderLayout.CENTER)
        // The mark for direct transfer is why a BeneluxView is expected in the window's tab below.
        RemoteTransferUIManager.forceDirectTransfer(this)
      }
      // Registering under the controller's client id makes the window that client's.
      onEdt { ClientId.withExplicitClientId(clientId) { manager.registerToolWindow(RegisterToolWindowTask(RegisterToolWindowTaskData(id, component = panel))) } }
      try {
        val window = waitFor("the window on the client") { connection.act { TestHost.solution(it).toolWindowModel.availableToolWindows[id] } }
        // The client activates the window before its tab content is read.
        connection.act { window.toolWindow.state.set(BeToolWindowState.ActiveAndFocused) }
        val view = waitFor("the panel's view on the client") {
          connection.act { window.toolWindow.content.tabs.single().content.descendantsOfType(BeneluxView::class.java).singleOrNull() }
        }
        // The view's luxId keys the same component in the lux model that LuxScreen tracks.
        val model = screen.component(view.luxId)
        screen.show(model)
        screen.drawn(model, "Problems")
        // The embedded editor appears among the component's local components rather than only as
        // drawn pixels.
        val local = waitFor("the editor bound on the client") { connection.act { model.localComponents.values.singleOrNull() as? LxLocalBeControl } }
        // The client's editor id resolves to the backend editor; !! fails the test if it is not
        // this client's own.
        val bound = BackendEditorHost.getInstance(Controller.appSession).tryGetOwnRemoteEditor((local.control as BeEditorImpl).editorId)!!
        assertSame(document, bound.document)
      }
      finally {
        // Unregistering under the same client id and releasing the editor undo the setup even
        // after a failed assertion.
        onEdt {
          ClientId.withExplicitClientId(clientId) { manager.unregisterToolWindow(id) }
          EditorFactory.getInstance().releaseEditor(editor)
        }
      }
    }
}
