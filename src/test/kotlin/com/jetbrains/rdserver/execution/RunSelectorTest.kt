/*
 * Checks that the controller's client can fetch the group of actions behind the run configuration
 * selector once the project is loaded.
 */
package com.jetbrains.rdserver.execution

import com.jetbrains.codeWithMe.model.codeWithMeRunConfigurationsModel
import com.jetbrains.rd.ide.model.GroupModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RunSelectorTest {
  @Test
  fun `a client gets the run configuration selector's group to show`() {
    val connection = TestHost.liveController()
    TestHost.loadProject(connection)
    val model = connection.act { TestHost.solution(it).codeWithMeRunConfigurationsModel }
    val group = waitFor("the selector group") {
      // A failed call turns into null, so waitFor keeps asking until the host answers.
      runCatching { runBlocking { model.getRunSelectorActionsGroup.startSuspending(Unit) } }.getOrNull()
    }
    // The answer must be a group, not another kind of action model.
    assertTrue(group is GroupModel, "$group")
  }
}
