/*
 * Checks that a command run on the host is sent to the client as command markers around its edits.
 * The test subscribes to the client's backend patches before it runs the command, so the patch is
 * not missed. It then inserts text inside a named command on the AWT event thread and waits for
 * the patch that holds command items. The command items must be a start followed by a finish, both
 * carrying the command's name.
 */
package com.jetbrains.rdserver.undo

import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdPatchCmdFinish
import com.jetbrains.rd.ide.model.RdPatchCmdStart
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.requests.AreaClient
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UndoSpyTest {
  @Test
  fun `a command on the host reaches each client as a start and a finish around its edits`() {
    val synchronizer = AreaClient.openDocument("Spied.txt")
    val patches = CopyOnWriteArrayList<RdPatchWithMetadata>()
    val listening = LifetimeDefinition()
    try {
      // The subscription is made before the command runs, so the patch cannot arrive unheard.
      AreaClient.connection.act { it.documentsOperationModel.requestResponseModel.backendPatches.advise(listening) { patch -> patches += patch } }
      // invokeAndWait runs the command on the AWT event thread and blocks until it is done.
      EventQueue.invokeAndWait {
        CommandProcessor.getInstance().executeCommand(TestHost.project, { synchronizer.document.insertString(0, "spied ") }, "Spied edit", null)
      }
      // Other patches may arrive without command items, so only the single one that has them is
      // taken.
      val patch = waitFor("the command's patch") { patches.singleOrNull { p -> p.patch.changes.any { it is RdCmdItem } } }
      val commands = patch.patch.changes.filterIsInstance<RdCmdItem>().map { it.descriptor }
      // Start must come before finish.
      assertEquals(listOf(RdPatchCmdStart::class, RdPatchCmdFinish::class), commands.map { it::class })
      assertEquals(listOf("Spied edit", "Spied edit"), commands.map { it.name })
    }
    finally {
      listening.terminate()
      // In finally, so the edited document is written to disk even when an assertion fails.
      EventQueue.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
    }
  }
}
