/*
 * Tests the backend diagnostics services as a client sees them. These are pings and fingerprints,
 * the host's logs zipped and sent as a file, trace categories pushed from the client, and the heap
 * size written into the VM options file. Each test reaches its model through a connection's act.
 * It then calls the model synchronously with the shared timeouts, or in suspending form inside
 * runBlocking. The log test also connects a guest and answers its consent dialog, restoring the
 * previous dialog afterwards.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.diagnostic.EditMemorySettingsServiceImpl
import com.intellij.diagnostic.VMOptions
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.TestDialogManager
import com.jetbrains.codeWithMe.model.codeWithMeDiagnosticsModel
import com.jetbrains.ide.model.loggers.LoggerModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.diagnostics.RdLogTraceScenarios
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import com.jetbrains.rdserver.settings.HostDirs
import java.nio.file.Files
import java.util.logging.Level
import java.util.logging.Logger
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DiagnosticsTest {
  /**
   * Ten seconds for both values, used by the synchronous ping calls.
   */
  private val timeouts = RpcTimeouts(10_000, 10_000)

  @Test
  fun `pings are echoed and the host's fingerprints are given`() {
    val model = Controller.connection.act { it.codeWithMeDiagnosticsModel }
    // Both pings are expected to come back within the timeouts.
    model.pingDirect.sync(Unit, timeouts)
    model.pingViaUiThread.sync(Unit, timeouts)
    val fingerprints = runBlocking { model.getFingerprints.startSuspending(Unit) }
    // A second call must give equal fingerprints, and exactly one fingerprint is expected.
    assertEquals(fingerprints, runBlocking { model.getFingerprints.startSuspending(Unit) })
    assertEquals(1, fingerprints.fingerprints.size)
  }

  @Test
  fun `the host's logs are zipped and sent to the owner, and a guest gets them only with the host user's consent`() {
    // Written first, so the zip has a known entry to look for.
    Files.writeString(HostDirs.log.resolve("idea.log"), "started\n")
    val model = Controller.connection.act { it.codeWithMeDiagnosticsModel }
    val data = runBlocking { model.getLogsFromBackend.startSuspending(null) }!!
    // The answer names a file by name and uuid. The bytes come through the controller and are
    // written to a temporary zip.
    val zip = Files.write(Files.createTempFile("logs", ".zip"), Controller.receiveFile(FileTransmissionRequest(data.name, data.uuid)))
    // Host log files are expected under a Host folder inside the zip.
    assertTrue(ZipFile(zip.toFile()).use { it.getEntry("Host/idea.log") != null })

    val guest = TestHost.connectGuest(TestHost.newClient("visitor"))
    // Read only for its side effect, before the guest's model is taken.
    guest.protocol
    val guestModel = guest.act { it.codeWithMeDiagnosticsModel }
    // Every dialog is answered with 1. With that answer the guest's request must give null rather
    // than logs.
    val old = TestDialogManager.setTestDialog { 1 }
    try {
      assertNull(runBlocking { guestModel.getLogsFromBackend.startSuspending(null) })
    }
    finally {
      TestDialogManager.setTestDialog(old)
    }
  }

  @Test
  fun `the backend's popup logging joins the actions-and-popups trace scenario at start`() {
    TestHost.project
    // Checked right after the project is up, so the category must be added at startup.
    assertTrue("#com.jetbrains.rdserver.ui.popup" in RdLogTraceScenarios.ActionsAndPopups.categories)
  }

  @Test
  fun `trace categories from the client turn on tracing of those loggers`() {
    val model = Controller.connection.act { it.getOrCreateExtension(LoggerModel::class) { LoggerModel() } }
    // The category is prefixed with #, while the java.util.logging logger it should reach is named
    // without it.
    Controller.connection.act { model.traceCategories.set(listOf("#com.jetbrains.rdserver.test")) }
    // takeIf gives null until the logger's level is FINEST, so this waits for tracing to turn on.
    waitFor("the category traced") { Logger.getLogger("com.jetbrains.rdserver.test").level?.takeIf { it == Level.FINEST } }
  }

  @Test
  fun `the heap size is written into the bundled VM options, replacing every -Xmx line or else added`() {
    // Two -Xmx lines. Both must become -Xmx2048m, while the other lines keep their place and
    // order.
    Files.write(HostDirs.vmOptions, listOf("-Xms128m", "-Xmx512m", "-ea", "-Xmx700m"))
    service<EditMemorySettingsServiceImpl>().save(VMOptions.MemoryKind.HEAP, 2048)
    assertEquals(listOf("-Xms128m", "-Xmx2048m", "-ea", "-Xmx2048m"), Files.readAllLines(HostDirs.vmOptions))
    // The service's user options file must be the same file the test wrote.
    assertEquals(HostDirs.vmOptions, service<EditMemorySettingsServiceImpl>().userOptionsFile)
    // With no -Xmx line present, the new value is appended after the existing lines.
    Files.write(HostDirs.vmOptions, listOf("-ea"))
    service<EditMemorySettingsServiceImpl>().save(VMOptions.MemoryKind.HEAP, 1024)
    assertEquals(listOf("-ea", "-Xmx1024m"), Files.readAllLines(HostDirs.vmOptions))
  }
}
