/*
 * Attaches a client markup model to a document and fires the daemon's restart signal, checking the
 * highlighting progress states LOCAL_STAGES then OFF and the status UP_TO_DATE. It then turns
 * highlighting off for the file, restarts again, and checks the status DISABLED with its message.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting
import com.intellij.codeInsight.daemon.impl.analysis.HighlightingSettingsPerFile
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rd.ide.model.BackendDaemonStateEnum
import com.jetbrains.rd.ide.model.BackendHighlightingProgressStateEnum
import com.jetbrains.rd.ide.model.RdMarkupKey
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.requests.AreaClient
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DaemonRestartTest {
  @Test
  fun `the client's restart signal runs the daemon over the file, and the client sees its highlighting start and end and the daemon's status after it`() {
    val synchronizer = AreaClient.openDocument("Restart.txt")
    // Also opens Restart.txt through openInEditor, with the text "hello\n".
    AreaClient.openInEditor("Restart.txt", "hello\n")
    val states = CopyOnWriteArrayList<BackendHighlightingProgressStateEnum>()
    val markup = AreaClient.connection.act { protocol ->
      RdMarkupModel(emptyList()).also { model ->
        model.daemon.highlightingProgressState.advise(Lifetime.Eternal) { states.add(it) }
        // Keyed by the project's id, so the host attaches its markup for this project to this
        // model.
        protocol.documentsOperationModel.documents[synchronizer.documentId]!!.markups[RdMarkupKey(TestHost.project.getRdProjectId())] = model
      }
    }
    // Restart is fired only once the host has made the model ready.
    waitFor("the markup model to be ready") { markup.isReady.value.takeIf { it } }

    AreaClient.connection.act { markup.daemon.restart.fire() }
    // Waits for at least two progress states: one for the start and one for the end.
    waitFor("the daemon to finish") { states.takeIf { it.size >= 2 } }
    // Exactly these two, in this order; any extra state in the list at this point fails the test.
    assertEquals(listOf(BackendHighlightingProgressStateEnum.LOCAL_STAGES, BackendHighlightingProgressStateEnum.OFF), states.toList())
    // The daemon's status arrives separately from the progress states, so it is waited for on its
    // own.
    waitFor("the daemon's status") { markup.daemon.state.valueOrNull?.takeIf { it == BackendDaemonStateEnum.UP_TO_DATE } }

    // PSI is read inside a read action.
    val psiFile = runReadActionBlocking { PsiDocumentManager.getInstance(TestHost.project).getPsiFile(synchronizer.document)!! }
    // The setting is changed on the EDT for the file's root, with SKIP_HIGHLIGHTING.
    TestHost.onEdt { HighlightingSettingsPerFile.getInstance(TestHost.project).setHighlightingSettingForRoot(psiFile, FileHighlightingSetting.SKIP_HIGHLIGHTING) }
    AreaClient.connection.act { markup.daemon.restart.fire() }
    // With highlighting skipped, the restart leads to status DISABLED instead of UP_TO_DATE.
    waitFor("the status after the restart") { markup.daemon.state.valueOrNull?.takeIf { it == BackendDaemonStateEnum.DISABLED } }
    // The model's message gives the reason for that status.
    assertEquals("Highlighting is turned off for this file", markup.daemon.message.value)
  }
}
