/*
 * Checks that the focus a guest sets in its userFocusModel.currentFocus is shown on the host by
 * the client property UIUtil.focused on the matching component. A tool window holding a language
 * console is registered, and the guest then moves its focus from the window to the console's input
 * line, to its output, and to the editor area. Each move must mark the new component and clear the
 * previous mark.
 */
package com.jetbrains.rdserver.ui

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.RegisterToolWindowTaskData
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.codeWithMe.model.RdConsoleFocusNode
import com.jetbrains.codeWithMe.model.RdEditorAreaFocusLocation
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.codeWithMe.model.userFocusModel
import com.jetbrains.rdserver.TestHost
import javax.swing.JComponent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class UserFocusTest {
  private fun marked(component: JComponent) = component.getClientProperty("UIUtil.focused") == true

  @Test
  fun `the part of a tool window a guest focuses is marked focused on the host until the guest's focus moves on`() {
    val connection = UiClient.connection
    val session = UiClient.projectSession
    // Called for the session's focus host before the client sets any focus.
    BackendUserFocusHost.getInstance(session)
    TestHost.onEdt {} // the host starts following the focus on its event thread, once the session is up
    val manager = ToolWindowManager.getInstance(TestHost.project)
    val console = LanguageConsoleImpl(TestHost.project)
    val window = TestHost.onEdt {
      // the console is laid out in the window once the window's content is made
      manager.registerToolWindow(RegisterToolWindowTask(RegisterToolWindowTaskData("Focus Test", component = console.component))).also { it.contentManager }
    }
    // Sets the focus from the client's side, as the guest would.
    fun focus(location: RdFocusLocation?) = connection.act { TestHost.solution(it).userFocusModel.currentFocus.set(location) }
    try {
      focus(RdToolWindowFocusLocation("Focus Test"))
      TestHost.waitFor("the window marked focused") { marked(window.component).takeIf { it } }
      assertEquals(RdToolWindowFocusLocation("Focus Test"), BackendUserFocusHost.getCurrentFocus(session))

      // RdConsoleFocusNode(true) targets the input line, the console editor; false targets the
      // output editor.
      focus(RdToolWindowFocusLocation("Focus Test", RdConsoleFocusNode(true)))
      TestHost.waitFor("the console's input line marked focused") { marked(console.consoleEditor.component).takeIf { it } }
      // Focusing the console's input line takes the mark off the window.
      assertFalse(marked(window.component))
      focus(RdToolWindowFocusLocation("Focus Test", RdConsoleFocusNode(false)))
      TestHost.waitFor("the console's output marked focused") { marked(console.editor!!.component).takeIf { it } }
      assertFalse(marked(console.consoleEditor.component))

      focus(RdEditorAreaFocusLocation())
      // Focus on the editor area leaves no console part marked.
      TestHost.waitFor("the mark cleared") { (!marked(console.editor!!.component)).takeIf { it } }
    }
    finally {
      // Focus is cleared before the window goes, and both editors the console created are
      // released.
      focus(null)
      TestHost.onEdt {
        manager.unregisterToolWindow("Focus Test")
        EditorFactory.getInstance().releaseEditor(console.editor!!)
        EditorFactory.getInstance().releaseEditor(console.consoleEditor)
      }
    }
  }
}
