package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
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
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import com.jetbrains.rdserver.requests.AreaClient
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MarkupMirrorTest {
  @Test
  fun `a highlighter added to a document on the host reaches the client's markup model of it, and so does its removal`() {
    val synchronizer = AreaClient.openDocument("Markup.txt")
    val added = CompletableFuture<HighlighterList>()
    val removed = CompletableFuture<HighlighterIdList>()
    val markup = AreaClient.connection.act { protocol ->
      RdMarkupModel(emptyList()).also { model ->
        model.highlightersAdded.advise(Lifetime.Eternal) { added.complete(it) }
        model.highlightersRemoved.advise(Lifetime.Eternal) { removed.complete(it) }
        protocol.documentsOperationModel.documents[synchronizer.documentId]!!.markups[RdMarkupKey(TestHost.project.getRdProjectId())] = model
      }
    }
    waitFor("the markup model to be ready") { markup.isReady.value.takeIf { it } }

    val key = TextAttributesKey.createTextAttributesKey("MARKUP_TEST_KEY")
    val highlighter = TestHost.onEdt {
      (DocumentMarkupModel.forDocument(synchronizer.document, TestHost.project, true) as MarkupModelEx)
        .addRangeHighlighterAndChangeAttributes(null, 0, 5, HighlighterLayer.SYNTAX, HighlighterTargetArea.EXACT_RANGE, false) {
          it.textAttributesKeys = arrayOf(key)
        }
    }

    val model = added.get(20, TimeUnit.SECONDS).highlighters.single().model as SyntaxHighlighterModel
    assertEquals(listOf(IdeaTextAttributesKey(null, "MARKUP_TEST_KEY")), model.keys)
    assertEquals(0 to 5, model.startOffset to model.endOffset)

    TestHost.onEdt { highlighter.dispose() }
    assertEquals(listOf(model.id), removed.get(20, TimeUnit.SECONDS).ids)
  }
}
