/*
 * Attaches a new client-side markup model, under the project's markup key, to the document that
 * the guest opened, and then drives the host's daemon. Setting one highlight should arrive as a
 * single added syntax highlighter with the key and range. Clearing the highlights should arrive as
 * the removal of that same highlighter id. Each future records only the first batch its signal
 * delivers.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.codeWithMe.model.SyntaxHighlighterModel
import com.jetbrains.ide.model.highlighterRegistration.IdeaTextAttributesKey
import com.jetbrains.rd.ide.model.HighlighterIdList
import com.jetbrains.rd.ide.model.HighlighterList
import com.jetbrains.rd.ide.model.RdMarkupKey
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.requests.AreaClient
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MarkupMirrorTest {
  @Test
  fun `a highlight the daemon sets on a document reaches the client's markup model of it with its key, and so does its removal`() {
    // openDocument gives the document's synchronizer, whose documentId indexes the documents map
    // and whose document is the host-side copy.
    val synchronizer = AreaClient.openDocument("Markup.txt")
    val added = CompletableFuture<HighlighterList>()
    val removed = CompletableFuture<HighlighterIdList>()
    // The model is subscribed before it is put into the map, so the first added and removed
    // batches complete the futures.
    val markup = AreaClient.connection.act { protocol ->
      RdMarkupModel(emptyList()).also { model ->
        model.highlightersAdded.advise(Lifetime.Eternal) { added.complete(it) }
        model.highlightersRemoved.advise(Lifetime.Eternal) { removed.complete(it) }
        // !! throws if the opened document is missing from the protocol's documents map.
        protocol.documentsOperationModel.documents[synchronizer.documentId]!!.markups[RdMarkupKey(TestHost.project.getRdProjectId())] = model
      }
    }
    // The daemon is driven only after the model reports ready, so the first highlight is set only
    // after the model is ready.
    waitFor("the markup model to be ready") { markup.isReady.value.takeIf { it } }

    val daemon = DaemonCodeAnalyzer.getInstance(TestHost.project) as DaemonCodeAnalyzerImpl
    val key = TextAttributesKey.createTextAttributesKey("MARKUP_TEST_KEY")
    // One info over offsets 0..5 with the test key, and a null tooltip.
    TestHost.onEdt { daemon.setHighlights(synchronizer.document, listOf(HighlightInfo(0, 5, "Unused word", null, key, false))) }

    // single() fails if the first batch holds anything but this one highlighter.
    val model = added.get(20, TimeUnit.SECONDS).highlighters.single().model as SyntaxHighlighterModel
    assertEquals(listOf(IdeaTextAttributesKey(null, "MARKUP_TEST_KEY")), model.keys)
    assertEquals(0 to 5, model.startOffset to model.endOffset)

    // An empty list clears the daemon's highlights for the document, and that removal must arrive
    // as a removal of the id the client was given.
    TestHost.onEdt { daemon.setHighlights(synchronizer.document, emptyList()) }
    assertEquals(listOf(model.id), removed.get(20, TimeUnit.SECONDS).ids)
  }
}
