package com.jetbrains.rdserver.ui

import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.RegisterToolWindowTaskData
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.codeWithMe.model.RdEditorAreaFocusLocation
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.userFocusModel
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.rdserver.TestHost
import javax.swing.JComponent
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UserFocusTest {
  private fun marked(component: JComponent) = component.getClientProperty("UIUtil.focused") == true

  @Test
  fun `the tool window a guest focuses is marked focused on the host until the guest's focus moves on`() {
    val connection = UiClient.connection
    val session = UiClient.projectSession
    BackendUserFocusHost.getInstance(session)
    TestHost.onEdt {} // the host starts following the focus on its event thread, once the session is up
    val manager = ToolWindowManager.getInstance(TestHost.project)
    val window = TestHost.onEdt { manager.registerToolWindow(RegisterToolWindowTask(RegisterToolWindowTaskData("Focus Test", component = JPanel()))) }
    fun focus(location: RdFocusLocation?) = connection.act { TestHost.solution(it).userFocusModel.currentFocus.set(location) }
    try {
      focus(RdToolWindowFocusLocation("Focus Test"))
      TestHost.waitFor("the window marked focused") { marked(window.component).takeIf { it } }
      assertEquals(RdToolWindowFocusLocation("Focus Test"), BackendUserFocusHost.getCurrentFocus(session))
      focus(RdEditorAreaFocusLocation())
      TestHost.waitFor("the mark cleared") { (!marked(window.component)).takeIf { it } }
    }
    finally {
      focus(null)
      TestHost.onEdt { manager.unregisterToolWindow("Focus Test") }
    }
  }
}
