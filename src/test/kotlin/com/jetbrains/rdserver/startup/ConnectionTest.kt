/*
 * Tests how clients connect to the host. The first client is the controller, and it gets app and
 * project sessions and the open project's solution. Its sessions end when it terminates after
 * reconnecting. A client is refused when its id doesn't match its certificate, or when its session
 * id wasn't issued by the host. A later client is only let in as a guest with the host user's
 * consent. Sessions are polled with waitFor, because they appear and end asynchronously.
 */
package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rd.ide.model.getSolutionModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.thinclient.ConnectionRefusedException
import com.jetbrains.thinclient.ThinClient
import com.intellij.platform.split.connection.protocol.WireConnectStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files
import java.nio.file.Path

class ConnectionTest {
  @Test
  fun `a client gets its app and project sessions and the solution of the open project, and they end when it leaves`() {
    val client = TestHost.controller
    val connection = TestHost.controllerConnection
    // The controller's app session is the remote implementation, which is needed to read
    // isController.
    val appSession = waitFor("the app session") { ClientSessionsManager.getAppSession(client.clientId) as? RemoteAppSessionImpl }
    assertTrue(appSession.isController)
    waitFor("the project session") { ClientSessionsManager.getProjectSession(TestHost.project, client.clientId) }
    // The solution model has to list exactly the open project.
    val solutions = connection.act { protocol -> protocol.getSolutionModel().solutions.values.map { it.projectId } }
    assertEquals(listOf(TestHost.project.getRdProjectId()), solutions)

    // The same client connects again to the starter's address, given as a host and port pair.
    val reconnected = client.connect(TestHost.starter.address.first, TestHost.starter.address.second)
    assertTrue(reconnected.reusedWire, "a reconnecting client carries on its wire")

    reconnected.terminate()
    // The elvis yields true only once getAppSession returns null, which ends the wait.
    waitFor("the app session to end") { ClientSessionsManager.getAppSession(client.clientId)?.let { null } ?: true }
    assertNull(ClientSessionsManager.getProjectSession(TestHost.project, client.clientId))
  }

  @Test
  fun `a client whose id does not carry its certificate's fingerprint is refused`() {
    TestHost.controllerConnection
    // The impostor reuses the controller's id with a different leading part, so the id no longer
    // matches its certificate.
    val impostor = ThinClient("mallory", TestHost.starter.sessionId, ClientId("0000-${TestHost.controller.clientId.value}"))
    val refused = assertThrows<ConnectionRefusedException> { impostor.connect(TestHost.starter.address.first, TestHost.starter.address.second) }
    assertEquals(WireConnectStatus.INTERNAL_ERROR, refused.status)
    assertNull(ClientSessionsManager.getAppSession(impostor.clientId))
  }

  @Test
  fun `a later client is a guest, let in only when the host's user confirms it, and the host's unsaved edits are saved as it connects`() {
    TestHost.controllerConnection
    val declined = TestHost.newClient("stranger")
    // TestHost.connect doesn't go through the guest confirmation that connectGuest gives, so the
    // connection is refused as declined and no session is created.
    val refused = assertThrows<ConnectionRefusedException> { TestHost.connect(declined) }
    assertEquals(WireConnectStatus.USER_DECLINED, refused.status)
    assertNull(ClientSessionsManager.getAppSession(declined.clientId))

    val unsaved = Files.writeString(Path.of(TestHost.project.basePath!!, "Unsaved.txt"), "on disk\n")
    val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByPath(unsaved.toString())!!)!!
    // The document is changed in memory only, under a write action on the event dispatch thread;
    // the file on disk still holds "on disk\n".
    TestHost.onEdt { ApplicationManager.getApplication().runWriteAction { document.setText("edited\n") } }
    val guest = TestHost.newClient("guest")
    TestHost.connectGuest(guest)
    val session = waitFor("the guest's app session") { ClientSessionsManager.getAppSession(guest.clientId) }
    assertTrue(session.isGuest)
    // The guest's connection has to flush the unsaved edit to disk.
    waitFor("the host's edits saved for the guest") { Files.readString(unsaved).takeIf { it == "edited\n" } }
  }

  @Test
  fun `a client with a session id the host did not issue is refused at the handshake`() {
    // This client has a session id the starter never issued.
    val stranger = ThinClient("eve", "not-a-session-of-this-host")
    assertThrows<ConnectionRefusedException> { stranger.connect(TestHost.starter.address.first, TestHost.starter.address.second) }
    assertNull(ClientSessionsManager.getAppSession(stranger.clientId))
  }
}
