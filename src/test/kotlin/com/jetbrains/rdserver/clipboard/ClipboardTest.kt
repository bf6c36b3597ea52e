/*
 * Checks that each client has its own clipboard on the host: content the client sets in its
 * clipboard model becomes that client's ClientCopyPasteManager contents but not the contents of
 * the manager current outside any client, and content set on the host under that client's id
 * reaches the client's model.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ClientCopyPasteManager
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.clipboardModel
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.requests.AreaClient
import java.awt.EventQueue
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class ClipboardTest {
  @Test
  fun `what the client copies is the host's clipboard for that client, and what is copied on the host for it reaches the client`() {
    val connection = AreaClient.connection
    val clipboard = ClientCopyPasteManager.getInstance(AreaClient.session)
    connection.act { it.clipboardModel.content.set(ClipboardContent("from the client", emptyList(), internal = true)) }
    assertEquals("from the client", clipboard.getContents<String>(DataFlavor.stringFlavor))
    // Outside a client id, the current manager is another clipboard, which did not get the
    // client's text.
    assertNotEquals("from the client", ClientCopyPasteManager.getCurrentInstance().getContents<String>(DataFlavor.stringFlavor))

    // Runs on the AWT event thread under the client's id, so `getCurrentInstance` gives that
    // client's manager.
    EventQueue.invokeAndWait { ClientId.withClientId(AreaClient.client.clientId) { ClientCopyPasteManager.getCurrentInstance().setContents(StringSelection("from the host")) } }
    // Polls the client's model; any other text gives null, so the wait ends only once "from the
    // host" has arrived.
    assertEquals("from the host", waitFor("the client's clipboard") { connection.act { it.clipboardModel.content.value }?.text?.takeIf { t -> t == "from the host" } })
  }
}
