/*
 * Checks that write actions on the host are reported to the controller's client in batches that
 * leave out the controller's own. The test listens on the solution's write lock signal and waits
 * for the monitor to report a warm-up write. It then clears what came in and runs three write
 * actions, local, controller and local. It expects one batch that names only the local id.
 */
package com.jetbrains.rdserver.internal

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rd.ide.model.WriteLockHolderToIndex
import com.jetbrains.rd.ide.model.WriteLockInfo
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import com.jetbrains.rdserver.portForwarding.Forwarding
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendWriteLocksMonitorTest {
  @Test
  fun `write actions of others reach the client in one batch, the client's own are left out`() {
    val solution = Controller.solution
    Forwarding.dropGuests() // guests left by earlier tests may still be writing in the background
    val received = mutableListOf<WriteLockInfo>()
    val lifetime = LifetimeDefinition()
    val write = { id: ClientId -> ClientId.withClientId(id) { ApplicationManager.getApplication().runWriteAction {} } }
    try {
      Controller.connection.act { solution.writeLockAcquired.advise(lifetime) { synchronized(received) { received += it } } }
      // Writes again on every poll until a first report arrives, which shows the monitor is
      // running.
      waitFor("the monitor") { write(ClientId.localId); synchronized(received) { received.firstOrNull() } }
      // Lets reports of the warm-up writes arrive before the list is cleared, so none is taken for
      // the batch.
      Thread.sleep(600)
      synchronized(received) { received.clear() }
      write(ClientId.localId)
      write(TestHost.controller.clientId)
      write(ClientId.localId)
      val info = waitFor("the batch") { synchronized(received) { received.firstOrNull() } }
      // The batch holds a single holder, the local id at index 0, and no entry for the
      // controller's write.
      assertEquals(WriteLockInfo(listOf(WriteLockHolderToIndex(ClientId.localId.value, 0)), listOf(0)), info)
    }
    finally {
      lifetime.terminate()
    }
  }
}
