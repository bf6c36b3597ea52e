/*
 * Tests what a connected guest learns about actions over AsyncActionsModel.registerActions. The
 * first batch is the host's action list without the actions kept from guests. Once a presentation
 * changes, a later batch carries just that action. The test also calls toBeModel directly, which
 * gives a full model for an ordinary action and a stub for one kept from guests.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rd.actions.toBeModel
import com.jetbrains.rd.ide.model.ActionBaseModel
import com.jetbrains.rd.ide.model.ActionModelWithId
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.ActionStubModel
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.TestHost.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ActionRegistrationTest {
  /**
   * An action with no behavior, registered under three ids so that any difference between them
   * comes from the id alone.
   */
  private class Plain : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {}
  }

  @Test
  fun `a guest gets the host's actions but those kept from guests, then each action whose presentation changes`() {
    val actions = ActionManager.getInstance()
    // ShowRegistry and the clock toggle get the same Plain action as Test.Plain, so their absence
    // from the guest's list shows they are withheld by id and not by the action behind them.
    for (id in listOf("Test.Plain", "ShowRegistry", "StatusBarWidgets.Toggle.Clock")) actions.registerAction(id, Plain())
    val guest = TestHost.newClient("action-user")
    val connection = TestHost.connectGuest(guest)
    val received = CopyOnWriteArrayList<List<ActionRegistrationModel>>()
    val lifetime = LifetimeDefinition()
    val session = TestHost.projectSession(guest).appSession
    // Each registration batch is appended as one list: the first is the full list, and the second
    // is the update checked below.
    connection.act { protocol ->
      protocol.getOrCreateExtension(AsyncActionsModel::class) { AsyncActionsModel() }.registerActions.advise(lifetime) { received += it }
    }
    val ids = waitFor("the action list") { received.firstOrNull() }.map { (it as ActionModelWithId).actionId }
    assertTrue("Test.Plain" in ids && "RdServer.DropConnection" in ids, "$ids")
    assertFalse("ShowRegistry" in ids || "StatusBarWidgets.Toggle.Clock" in ids, "$ids")

    // Changing the template presentation on the EDT should produce a second batch holding only
    // this action's model with the new text.
    onEdt { actions.getAction("Test.Plain")!!.templatePresentation.text = "Renamed" }
    val update = waitFor("the changed action") { received.getOrNull(1) }.single() as ActionBaseModel
    assertEquals("Test.Plain" to "Renamed", update.actionId to update.presentation.text)

    // With the same lifetime and guest session, toBeModel gives an ActionBaseModel for a shared
    // action but only an ActionStubModel for a withheld one.
    assertEquals("Test.Plain", (actions.getAction("Test.Plain")!!.toBeModel(lifetime, session) as ActionBaseModel).actionId)
    assertTrue(actions.getAction("ShowRegistry")!!.toBeModel(lifetime, session) is ActionStubModel)
    lifetime.terminate()
  }
}
