/*
 * Suppresses markup for the guest's session through the global suppressor, bound to a lifetime,
 * and sets two daemon highlights while the suppression holds. It checks that no batch reaches the
 * client during a short pause. After the lifetime ends, both highlighters must arrive as a single
 * batch.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.rd.ide.model.HighlighterList
import com.jetbrains.rd.ide.model.RdMarkupKey
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.requests.AreaClient
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MarkupSuppressionTest {
  @Test
  fun `while the session's markup is suppressed the client gets no highlighters, and gets them together when the suppression ends`() {
    val synchronizer = AreaClient.openDocument("Suppressed.txt")
    // Every added batch is recorded separately, so the test can count batches as well as
    // highlighters.
    val batches = CopyOnWriteArrayList<HighlighterList>()
    val markup = AreaClient.connection.act { protocol ->
      RdMarkupModel(emptyList()).also { model ->
        model.highlightersAdded.advise(Lifetime.Eternal) { batches.add(it) }
        protocol.documentsOperationModel.documents[synchronizer.documentId]!!.markups[RdMarkupKey(TestHost.project.getRdProjectId())] = model
      }
    }
    // Suppression starts only after the model is ready, so any later batch comes from the
    // highlights set below.
    waitFor("the markup model to be ready") { markup.isReady.value.takeIf { it } }

    val suppression = LifetimeDefinition()
    val key = TextAttributesKey.createTextAttributesKey("SUPPRESSION_TEST_KEY")
    // Suppression begins before setHighlights in the same EDT call, so both highlights, over 0..2
    // and 2..4, are set while suppressed.
    TestHost.onEdt {
      BackendMarkupSuppressors.getInstance(AreaClient.session).globalSuppressor.suppress(suppression.lifetime, "test batch")
      (DaemonCodeAnalyzer.getInstance(TestHost.project) as DaemonCodeAnalyzerImpl)
        .setHighlights(synchronizer.document, listOf(0, 2).map { HighlightInfo(it, it + 2, "Typo", null, key, false) })
    }
    // The pause is fixed at 300 ms, so the empty check below only covers that window.
    Thread.sleep(300)
    assertTrue(batches.isEmpty())

    // Terminating the lifetime ends the suppression bound to it.
    TestHost.onEdt { suppression.terminate() }
    waitFor("the highlighters on the client") { batches.takeIf { it.isNotEmpty() } }
    // listOf(2) means exactly one batch carrying both highlighters, not two batches of one.
    assertEquals(listOf(2), batches.map { it.highlighters.size })
  }
}
