/*
 * Checks that external system task events raised on the host reach a connected guest. The guest's
 * model listeners collect task output and task ends into thread-safe lists under one lifetime. The
 * host side raises the events through the progress notification manager on the event dispatch
 * thread. Output is checked for text, stream and task type, then the end is matched to the same
 * task id, and the lifetime is terminated to drop the listeners.
 */
package com.jetbrains.rdserver.execution

import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.service.notification.ExternalSystemProgressNotificationManager
import com.jetbrains.rd.ide.model.ExternalSystemTaskTypeModel
import com.jetbrains.rd.ide.model.OnEndArgs
import com.jetbrains.rd.ide.model.OnTaskOutputArgs
import com.jetbrains.rd.ide.model.cWMExternalSystemModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.TestHost.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExternalSystemTest {
  @Test
  fun `a client gets the output and the end of an external system task`() {
    val connection = TestHost.connectGuest(TestHost.newClient("gradle-watcher"))
    TestHost.loadProject(connection)
    val lifetime = LifetimeDefinition()
    // Listeners fire on the protocol's thread while the test thread reads, hence the copy-on-write
    // lists.
    val outputs = CopyOnWriteArrayList<OnTaskOutputArgs>()
    val ends = CopyOnWriteArrayList<OnEndArgs>()
    connection.act {
      val model = TestHost.solution(it).cWMExternalSystemModel
      model.onTaskOutput.advise(lifetime) { e -> outputs += e }
      model.onEnd.advise(lifetime) { e -> ends += e }
    }
    val notifications = service<ExternalSystemProgressNotificationManager>()
    val id = ExternalSystemTaskId.create(ProjectSystemId("GRADLE"), ExternalSystemTaskType.EXECUTE_TASK)

    val output = waitFor("the task output on the client") {
      // The output is sent again on every poll, since one sent before the host forwards events
      // would never reach the client.
      onEdt { notifications.onTaskOutput(id, "BUILD SUCCESSFUL", ProcessOutputType.STDOUT) }
      outputs.firstOrNull()
    }
    assertEquals("BUILD SUCCESSFUL", output.text)
    assertTrue(output.isStdOut)
    assertEquals(ExternalSystemTaskTypeModel.ExecuteTask, output.taskId.type)

    onEdt { notifications.onEnd(TestHost.project.basePath!!, id) }
    // The end event must carry the very task id that came with the output.
    assertEquals(output.taskId, waitFor("the end on the client") { ends.firstOrNull() }.taskId)
    lifetime.terminate()
  }
}
