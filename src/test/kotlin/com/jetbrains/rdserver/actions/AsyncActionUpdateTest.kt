/*
 * Tests the AsyncActionsModel endpoints a client uses. updateAction runs an action's update on the
 * host and returns the resulting presentation. expandGroup returns a group's children together
 * with the presentations their updates gave them, and rearrangeActions keeps only the visible
 * children. While the project is dumb, an action that is not dumb-aware is reported disabled, and
 * a request to run it answers with success but performs nothing.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbService
import com.jetbrains.rd.ide.model.ActionModelWithId
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.daemon.ClientEditor
import com.jetbrains.rdserver.requests.AreaClient
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AsyncActionUpdateTest {
  /**
   * Each update bumps the counter, writes it into the text and disables the action, so the
   * client's presentation shows which update produced it.
   */
  private class Counting : AnAction("Count") {
    val updates = AtomicInteger()
    override fun update(e: AnActionEvent) {
      e.presentation.text = "Updated ${updates.incrementAndGet()}"
      e.presentation.isEnabled = false
    }
    override fun actionPerformed(e: AnActionEvent) {}
  }

  @Test
  fun `a client's update request runs the action's update on the host and gets its presentation`() {
    val action = Counting()
    ActionManager.getInstance().registerAction("Test.Counting", action)
    val connection = TestHost.connectGuest(TestHost.newClient("action-updater"))
    val model = connection.act { it.getOrCreateExtension(AsyncActionsModel::class) { AsyncActionsModel() } }
    val request = AsyncActionUpdateRequest("Test.Counting", "MainMenu", ActionTimestampSetModel(emptyList()))
    try {
      // Retried until the new guest's session can answer; failed attempts are swallowed by
      // runCatching.
      val presentation = waitFor("the updated presentation") {
        runCatching { runBlocking { model.updateAction.startSuspending(request) } }.getOrNull()
      }
      // Compared with the counter read after the request and not with 1, because the update may
      // have run more than once before the answer arrived.
      assertEquals("Updated ${action.updates.get()}", presentation.text)
      assertFalse(presentation.isEnabled)
    }
    finally {
      ActionManager.getInstance().unregisterAction("Test.Counting")
    }
  }

  @Test
  fun `a client's expand request gets a group's children with the presentations the host's update gave them, and a rearrange its visible ones`() {
    val shown = Counting()
    val hidden = object : AnAction("Hidden") {
      override fun update(e: AnActionEvent) { e.presentation.isVisible = false }
      override fun actionPerformed(e: AnActionEvent) {}
    }
    val actions = ActionManager.getInstance()
    actions.registerAction("Test.Shown", shown)
    actions.registerAction("Test.Hidden", hidden)
    // The group holds the same instances that are registered under Test.Shown and Test.Hidden, so
    // its children are reported by those ids.
    actions.registerAction("Test.Expanded", DefaultActionGroup(shown, hidden))
    val connection = TestHost.connectGuest(TestHost.newClient("action-expander"))
    val model = connection.act { it.getOrCreateExtension(AsyncActionsModel::class) { AsyncActionsModel() } }
    val request = AsyncActionUpdateRequest("Test.Expanded", "MainMenu", ActionTimestampSetModel(emptyList()))
    try {
      val response = waitFor("the expanded group") { runCatching { runBlocking { model.expandGroup.startSuspending(request) } }.getOrNull() }
      // The entry for the group lists all of its children in order, including the invisible one.
      val children = response.children.single { it.id == "Test.Expanded" }.children.map { (it as ActionModelWithId).actionId }
      assertEquals(listOf("Test.Shown", "Test.Hidden"), children)
      val presentations = response.presentations.associate { it.id to it.presentation }
      assertEquals("Updated ${shown.updates.get()}", presentations["Test.Shown"]?.text)
      assertFalse(presentations["Test.Hidden"]!!.isVisible)
      // The group's own presentation is sent along with its children's presentations.
      assertTrue("Test.Expanded" in presentations, "$presentations")

      val rearranged = runBlocking { model.rearrangeActions.startSuspending(AsyncActionRearrangeRequest("Test.Expanded", "MainMenu", request.timestampSetModel)) }
      // Rearranging drops the child whose update made it invisible; the resulting list sits under
      // the entry with the empty id.
      assertEquals(listOf("Test.Shown"), rearranged.children.single { it.id == "" }.children.map { (it as ActionModelWithId).actionId })
    }
    finally {
      for (id in listOf("Test.Expanded", "Test.Shown", "Test.Hidden")) actions.unregisterAction(id)
    }
  }

  @Test
  fun `while the project is dumb, an action that is not dumb-aware is disabled for the client and its run request runs nothing`() {
    val performed = AtomicInteger()
    // A plain AnAction that is not marked dumb-aware, with a counter that shows whether it ever
    // ran.
    val action = object : AnAction("Indexed") {
      override fun actionPerformed(e: AnActionEvent) { performed.incrementAndGet() }
    }
    ActionManager.getInstance().registerAction("Test.Indexed", action)
    // Opens the file in a client editor so the requests carry that editor's timestamps as their
    // context.
    val client = ClientEditor.open("Dumb.txt")
    val model = AreaClient.connection.act { it.getOrCreateExtension(AsyncActionsModel::class) { AsyncActionsModel() } }
    // Dumb mode is switched on the EDT and switched back in finally, so later tests in the same
    // JVM see a smart project.
    TestHost.onEdt { DumbService.getInstance(TestHost.project).setDumb(true) }
    try {
      val request = AsyncActionUpdateRequest("Test.Indexed", "EditorPopup", client.timestamps)
      val presentation = waitFor("the updated presentation") { runCatching { runBlocking { model.updateAction.startSuspending(request) } }.getOrNull() }
      assertFalse(presentation.isEnabled)
      // The run request still answers with success even though the action is not performed.
      assertInstanceOf(RdSuccessResponse::class.java, client.callAction("Test.Indexed"))
      assertEquals(0, performed.get())
    }
    finally {
      TestHost.onEdt { DumbService.getInstance(TestHost.project).setDumb(false) }
      ActionManager.getInstance().unregisterAction("Test.Indexed")
    }
  }
}
