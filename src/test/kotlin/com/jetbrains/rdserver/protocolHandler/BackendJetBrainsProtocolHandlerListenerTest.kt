package com.jetbrains.rdserver.protocolHandler

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rd.ide.model.JetBrainsProtocolCommand
import com.jetbrains.rd.ide.model.JetBrainsProtocolCommandModel
import com.jetbrains.rd.ide.model.JetBrainsProtocolCommandParameter
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import org.junit.jupiter.api.Test

class BackendJetBrainsProtocolHandlerListenerTest {
  @Test
  fun `a navigation command from the client opens the file it names`() {
    Controller.connection.act { protocol ->
      val model = protocol.getOrCreateExtension(JetBrainsProtocolCommandModel::class) { JetBrainsProtocolCommandModel() }
      model.executeJetBrainsProtocolCommand.fire(
        JetBrainsProtocolCommand("navigate/reference", listOf(JetBrainsProtocolCommandParameter("path", "Main.txt:1")), null))
    }
    val file = LocalFileSystem.getInstance().findFileByPath("${TestHost.project.basePath}/Main.txt")!!
    waitFor("the file to open") { FileEditorManager.getInstance(TestHost.project).isFileOpen(file).takeIf { it } }
  }
}
