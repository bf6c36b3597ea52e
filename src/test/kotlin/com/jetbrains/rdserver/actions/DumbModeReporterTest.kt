/*
 * Tests that a client loading the project is told about dumb mode through the document backend
 * patches. The first toggle carries the current state, and another follows each time dumb mode
 * starts or ends.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.project.DumbService
import com.jetbrains.rd.ide.model.RdToggleDumbMode
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DumbModeReporterTest {
  @Test
  fun `a client that loads the project is told whether the project is dumb, and when dumb mode starts and ends`() {
    val connection = TestHost.connectGuest(TestHost.newClient("dumb-mode-watcher"))
    val lifetime = LifetimeDefinition()
    val toggles = CopyOnWriteArrayList<RdToggleDumbMode>()
    connection.act {
      // The subscription is made before loadProject so that the first toggle, sent during loading,
      // is not missed.
      it.documentsOperationModel.requestResponseModel.backendPatches.advise(lifetime) { p ->
        toggles += p.patch.features.filterIsInstance<RdToggleDumbMode>()
      }
    }
    TestHost.loadProject(connection)
    val toggle = waitFor("the dumb mode toggle") { toggles.firstOrNull() }
    assertEquals(RdToggleDumbMode(TestHost.project.rdProjectId, false), toggle)

    // Turning dumb mode on and then off gives two more toggles, so the list reads false, true,
    // false once at least three have arrived.
    for (dumb in listOf(true, false)) TestHost.onEdt { DumbService.getInstance(TestHost.project).setDumb(dumb) }
    assertEquals(listOf(false, true, false), waitFor("dumb mode on and off") { toggles.takeIf { it.size >= 3 } }.map { it.isDumb })
    lifetime.terminate()
  }
}
