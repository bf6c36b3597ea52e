/*
 * Tests how the host translates an editor offset that the client stamped with an older document
 * version before an action's update sees it. The host edits the document after the version is
 * recorded. An offset after the edited range must reach the update shifted by the edit, and an
 * offset inside it must fail the request without running the update.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.ide.model.DebuggerExecutionLineTimestampModel
import com.jetbrains.rd.ide.model.DocumentTimestampModel
import com.jetbrains.rd.ide.model.OffsetTimestampModel
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.requests.AreaClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ActionTimestampTest {
  @Test
  fun `an offset the client saw before a host edit reaches the action moved to the current text, and one inside the edit is refused`() {
    val document = AreaClient.openDocument("Stamped.txt")
    // Records the version the client saw, before the host's edit below.
    val seen = DocumentTimestampModel(document.documentId, document.version)
    // Replaces 5 characters with 12, so every offset at or after 5 shifts right by 7.
    onEdt { ApplicationManager.getApplication().runWriteAction { document.document.replaceString(0, 5, "Hello, world") } }

    val offsets = CopyOnWriteArrayList<Any?>()
    ActionManager.getInstance().registerAction("Test.Stamped", object : AnAction() {
      // Records whatever the host put under the debugger execution line key, so the test sees the
      // translated offset.
      override fun update(e: AnActionEvent) { offsets += e.dataContext.getData(DataKey.create<Int>("debugger.execution.line")) }
      override fun actionPerformed(e: AnActionEvent) {}
    })
    val model = AreaClient.connection.act { it.getOrCreateExtension(AsyncActionsModel::class) { AsyncActionsModel() } }
    fun update(offset: Int) = runCatching {
      val stamp = DebuggerExecutionLineTimestampModel(OffsetTimestampModel(offset, false, seen))
      // Asks for an update of the action in the EditorPopup place, carrying one debugger-line
      // timestamp stamped with the old version.
      runBlocking { model.updateAction.startSuspending(AsyncActionUpdateRequest("Test.Stamped", "EditorPopup", ActionTimestampSetModel(listOf(stamp)))) }
    }
    try {
      // Retried until the host answers. Offset 6 lies past the edit, so the update sees 6 + 7 =
      // 13.
      waitFor("the update answered") { update(6).getOrNull() }
      assertEquals(listOf<Any?>(13), offsets)

      // Offset 2 falls inside the replaced range 0..5, so it cannot be mapped; the request fails
      // and the update does not run, leaving the list unchanged.
      val stale = update(2).exceptionOrNull()
      assertTrue(stale?.message.orEmpty().contains("changed beyond recovering"), "$stale")
      assertEquals(listOf<Any?>(13), offsets)
    }
    finally {
      ActionManager.getInstance().unregisterAction("Test.Stamped")
    }
  }
}
