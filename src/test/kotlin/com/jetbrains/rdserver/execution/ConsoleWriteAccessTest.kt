/*
 * Checks that a guest without file write access is stopped from typing into a document marked as a
 * console. The same guest may still type into an unmarked document, and the controller may type
 * into the console. Each typing attempt runs on the event dispatch thread under an explicit client
 * id and comes back as a Result, so a refusal shows up as a caught exception rather than failing
 * the test.
 */
package com.jetbrains.rdserver.execution

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConsoleWriteAccessTest {
  private fun type(clientId: ClientId, document: DocumentImpl) =
    onEdt { runCatching { ClientId.withExplicitClientId(clientId) { document.insertString(0, "x") } } }

  @Test
  fun `a client without write access cannot type into a console, though into other documents, and the controller can`() {
    val guest = TestHost.newClient("console-reader")
    TestHost.connectGuest(guest)
    val session = waitFor("the guest's session") { ClientSessionsManager.getAppSession(guest.clientId) }
    assertFalse(ClientPermissionManager.getInstance(session).hasFileWriteAccess())
    // Only this user-data flag marks the document as a console; the scratch document below lacks
    // it.
    val console = DocumentImpl("output\n").apply { putUserData(ConsoleViewImpl.IS_CONSOLE_DOCUMENT, true) }

    val refused = type(guest.clientId, console).exceptionOrNull()
    assertTrue(refused?.message?.contains("no write access") == true, "$refused")
    assertTrue(type(guest.clientId, DocumentImpl("scratch")).isSuccess)
    assertTrue(type(TestHost.controller.clientId, console).isSuccess)
    // Only the controller's insertion landed, so the console holds a single x before its text.
    assertEquals("xoutput\n", console.text)
  }
}
