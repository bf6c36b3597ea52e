/*
 * Checks that an action update a guest requests for a host tool window sees that window's
 * component in its data context. The test registers Reading, whose update sets its text to the
 * value under a data key or "nothing". It registers three tool windows whose panels give their own
 * id under that key, then requests an update through AsyncActionsModel with timestamps naming the
 * project and the tool window. The returned text shows which component, if any, the update saw.
 */
package com.jetbrains.rdserver.ui.idProviders

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.RegisterToolWindowTaskData
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.ide.model.ControlTimestampModel
import com.jetbrains.rd.ide.model.ProjectTimestampModel
import com.jetbrains.rd.ide.model.ToolWindowComponentId
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.ui.UiClient
import javax.swing.JPanel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ToolWindowComponentIdTest {
  /**
   * The one key both the panels and Reading use, so the text of an update names the panel it read.
   */
  private val shown = DataKey.create<String>("test.tool.window.panel")

  private class Reading(private val key: DataKey<String>) : AnAction("Read") {
    override fun update(e: AnActionEvent) {
      e.presentation.text = e.getData(key) ?: "nothing"
    }
    override fun actionPerformed(e: AnActionEvent) {}
  }

  /**
   * Each panel answers the key with its name, for example "Services" for the Services window.
   */
  private fun panel(name: String) = object : JPanel(), UiDataProvider {
    override fun uiDataSnapshot(sink: DataSink) = sink.set(shown, name)
  }

  @Test
  fun `an action a guest runs on a host tool window sees that window's component, unless the window is left to the fallback`() {
    val connection = UiClient.connection
    val projectId = TestHost.project.getRdProjectId()
    val manager = ToolWindowManager.getInstance(TestHost.project)
    val model = connection.act { it.getOrCreateExtension(AsyncActionsModel::class) { AsyncActionsModel() } }
    fun readOn(toolWindowId: String): String {
      // The request names the registered action, the "ToolwindowPopup" place, and the project and
      // the tool window as its timestamp set.
      val request = AsyncActionUpdateRequest("Test.ReadToolWindow", "ToolwindowPopup",
                                             ActionTimestampSetModel(listOf(ProjectTimestampModel(projectId), ControlTimestampModel(ToolWindowComponentId(projectId, toolWindowId)))))
      // runCatching turns a failed update into null, so waitFor retries until an update succeeds;
      // the !! then fails the test if it has no text.
      return TestHost.waitFor("the update on the host") { runCatching { runBlocking { model.updateAction.startSuspending(request) } }.getOrNull() }.text!!
    }

    ActionManager.getInstance().registerAction("Test.ReadToolWindow", Reading(shown))
    val ids = listOf("Test Output", "Commit", "Services")
    try {
      // The windows are registered on the event thread, each with its own panel, and unregistered
      // in the finally block.
      TestHost.onEdt { for (id in ids) manager.registerToolWindow(RegisterToolWindowTask(RegisterToolWindowTaskData(id, component = panel(id)))) }
      assertEquals("Test Output", readOn("Test Output"))
      // "Commit" is expected to give no component, so the update falls back to "nothing".
      assertEquals("nothing", readOn("Commit"), "a fallback tool window gives no component")
      assertEquals("Services", readOn("Services"))
      // With the split services view on, "Services" also gives "nothing"; the registry value is
      // reset in finally whatever the assertion does.
      Registry.get("services.view.split.enabled").setValue(true)
      try { assertEquals("nothing", readOn("Services"), "the split services view is the client's own") }
      finally { Registry.get("services.view.split.enabled").resetToDefault() }
    }
    finally {
      TestHost.onEdt { ids.forEach { manager.unregisterToolWindow(it) } }
      // The action is unregistered last, so a later test can register the same id again.
      ActionManager.getInstance().unregisterAction("Test.ReadToolWindow")
    }
  }
}
