/*
 * Checks which undo problems are reported to the client over its undo report model. The test
 * subscribes to the report signal of the client's solution for the test project, then calls the
 * single UndoReportHandler twice on the same client document. The first call runs without the
 * client's id and must return false. The second runs under the client's ClientId and must reach
 * the client as exactly one NON_UNDOABLE report that names the document's id.
 */
package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.command.impl.UndoReportHandler
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.ReportKind
import com.jetbrains.rd.ide.model.UndoReport
import com.jetbrains.rd.ide.model.getSolutionModel
import com.jetbrains.rd.ide.model.undoReportModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.requests.AreaClient
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class UndoReportTest {
  @Test
  fun `an undo problem of the client's change is reported to that client with the ids of its documents, one of the host's own is not`() {
    val synchronizer = AreaClient.openDocument("Undo.txt")
    val reports = CopyOnWriteArrayList<UndoReport>()
    val listening = LifetimeDefinition()
    // Runs on the client's protocol; single fails unless exactly one solution has the test
    // project's id.
    AreaClient.connection.act { protocol ->
      protocol.getSolutionModel().solutions.values.single { it.projectId == TestHost.project.getRdProjectId() }
        .undoReportModel.undoReport.advise(listening) { reports += it }
    }
    // The reference has no file, so only its document identifies it.
    val reference = object : DocumentReference {
      override val document: Document = synchronizer.document
      override val file: VirtualFile? = null
    }
    // single fails unless exactly one handler is registered.
    val handler = UndoReportHandler.EP_NAME.extensionList.single()
    try {
      // No client id is set here, so the call is made as the host.
      assertFalse(handler.reportGeneric(TestHost.project, "by the host", listOf(reference)))
      ClientId.withClientId(AreaClient.client.clientId) { handler.reportNonUndoable(TestHost.project, "Typing", listOf(reference), true) }
      // If the host's call had also sent a report, the list would hold two and singleOrNull would
      // give null.
      val report = waitFor("the client's report") { reports.singleOrNull() }
      assertEquals(UndoReport(ReportKind.NON_UNDOABLE, "Typing", listOf(synchronizer.documentId), true), report)
    }
    finally {
      // Ending the lifetime drops the subscription, even when the test fails.
      listening.terminate()
    }
  }
}
