/*
 * Sends a navigate/reference JetBrains protocol command from the controller's connection and
 * checks that the host opens the named project file in the controller's editors.
 */
package com.jetbrains.rdserver.protocolHandler

import com.jetbrains.rd.ide.model.JetBrainsProtocolCommand
import com.jetbrains.rd.ide.model.JetBrainsProtocolCommandModel
import com.jetbrains.rd.ide.model.JetBrainsProtocolCommandParameter
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Test

class BackendJetBrainsProtocolHandlerListenerTest {
  @Test
  fun `a navigation command from the client opens the file it names in the client's editors`() {
    Files.writeString(Path.of(TestHost.project.basePath!!, "Commanded.txt"), "commanded\n")
    val connection = Controller.connection
    connection.act { protocol ->
      val model = protocol.getOrCreateExtension(JetBrainsProtocolCommandModel::class) { JetBrainsProtocolCommandModel() }
      model.executeJetBrainsProtocolCommand.fire(
        JetBrainsProtocolCommand("navigate/reference", listOf(JetBrainsProtocolCommandParameter("path", "Commanded.txt:1")), null))
    }
    // Waits until an editor for Commanded.txt exists for the controller.
    waitFor("the file to open for the client") { TestHost.editorOf(TestHost.controller, "Commanded.txt") }
  }
}
