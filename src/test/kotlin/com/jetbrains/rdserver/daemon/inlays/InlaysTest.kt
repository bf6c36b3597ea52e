/*
 * Tests three editor decorations made on the host as they reach a client, and the client's events
 * as they come back: a clickable inline inlay, a code vision lens, and a rendered doc comment with
 * a link. Each test creates its decoration on the EDT and waits for the matching model in the
 * client's markup. It then fires a client event over the guest connection and waits for its effect
 * on the host: a completed future, mouse event data stored on the lens entry, or the documentation
 * manager's last shown target. The inlay and lens tests then remove their decoration and wait for
 * the removal to reach the client.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.codeInsight.codeVision.codeVisionEntryMouseEventKey
import com.intellij.codeInsight.codeVision.codeVisionEntryOnHighlighterKey
import com.intellij.codeInsight.codeVision.lensContext
import com.intellij.codeInsight.codeVision.ui.model.TextCodeVisionEntry
import com.intellij.codeInsight.documentation.render.DocRenderItem
import com.intellij.codeInsight.documentation.render.DocRenderItemManager
import com.intellij.codeInsight.documentation.render.DocRenderItemManagerImpl
import com.intellij.codeInsight.hints.presentation.OnClickPresentation
import com.intellij.codeInsight.hints.presentation.PresentationRenderer
import com.intellij.codeInsight.hints.presentation.TextInlayPresentation
import com.intellij.lang.documentation.ide.impl.DocumentationManager
import com.intellij.model.Pointer
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.util.Disposer
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import com.jetbrains.rd.ide.model.ChangeOnMouseEventPresentationModel
import com.jetbrains.rd.ide.model.ClickInfo
import com.jetbrains.rd.ide.model.CodeVisionHighlighterModel
import com.jetbrains.rd.ide.model.ConstrainedInlayHighlighterModel
import com.jetbrains.rd.ide.model.DocRenderExtModel
import com.jetbrains.rd.ide.model.DocRenderFoldingModel
import com.jetbrains.rd.ide.model.DocRenderHighlighterModel
import com.jetbrains.rd.ide.model.DocRenderNavigationEvent
import com.jetbrains.rd.ide.model.InlayWithPresentationEventsModel
import com.jetbrains.rd.ide.model.MouseClickedEventModel
import com.jetbrains.rd.ide.model.MouseEventModel
import com.jetbrains.rd.ide.model.PointModel
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.RectangleModel
import com.jetbrains.rd.ide.model.TextCodeVisionEntry as TextCodeVisionEntryModel
import com.jetbrains.rd.ide.model.TextInlayPresentationModel
import com.jetbrains.rd.ide.model.codeVisionModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.daemon.ClientEditor
import com.jetbrains.rdserver.requests.AreaClient
import java.awt.Point
import java.awt.event.MouseEvent
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InlaysTest {
  @Test
  fun `an inlay's presentation reaches the client, and the client's click on it runs the inlay's click handler on the host`() {
    // Named by the inlay events handler's key and passed to open, so mouse events fired on it
    // reach that handler.
    val events = InlayWithPresentationEventsModel(BackendInlayEventsModelExtensionHandler.KEY.toString())
    val client = ClientEditor.open("Inlays.txt", events)
    val clicked = CompletableFuture<Point>()
    val inlay = TestHost.onEdt {
      // The inlay sits at offset 2, and its OnClickPresentation completes the future with the
      // point it is handed.
      client.editor.inlayModel.addInlineElement(2, false, PresentationRenderer(OnClickPresentation(TextInlayPresentation("hint", false)) { _, p -> clicked.complete(p) }))
    }
    val model = waitFor("the inlay on the client") { client.markup.models<ConstrainedInlayHighlighterModel>().singleOrNull() }
    val presentation = model.root.presentation
    // The click wrapper arrives as a change-on-mouse-event model around the text presentation.
    assertEquals(ChangeOnMouseEventPresentationModel(0, TextInlayPresentationModel(false, "hint")), presentation)

    val mouse = MouseEventModel(MouseEvent.MOUSE_CLICKED, 0, 3, 4, 1, MouseEvent.BUTTON1, RectangleModel(0, 0, 100, 20))
    // The click is addressed by the inlay model's id and carries the presentation the client
    // received.
    AreaClient.connection.act { events.sendMouseEvent.fire(MouseClickedEventModel(model.id, 0, presentation, mouse)) }
    // The handler must be called with Point(0, 0).
    assertEquals(Point(0, 0), clicked.get(20, TimeUnit.SECONDS))

    // Disposing the inlay removes it from the editor, and that removal must reach the client.
    TestHost.onEdt { Disposer.dispose(inlay) }
    waitFor("the inlay removed on the client") { client.markup.removed.contains(model.id).takeIf { it } }
  }

  @Test
  fun `a code vision lens reaches the client, and the client's click on it reaches the lens on the host with the click's point`() {
    val client = ClientEditor.open("Lenses.txt")
    // "test.lenses" is the entry's provider id, which the click below must name as well.
    val entry = TextCodeVisionEntry("2 usages", "test.lenses")
    val lens = TestHost.onEdt {
      // The range marker carries the entry as user data. lensContext!! throws if the editor has no
      // lens context.
      client.document.document.createRangeMarker(0, 5).also {
        it.putUserData(codeVisionEntryOnHighlighterKey, entry)
        client.editor.lensContext!!.addOrUpdateLenses(listOf(it))
      }
    }
    // Lens updates get a 30 000 timeout, longer than the other waits here.
    val model = waitFor("the lens on the client", 30_000) { client.markup.models<CodeVisionHighlighterModel>().singleOrNull() }
    assertEquals("2 usages", (model.entry as TextCodeVisionEntryModel).text)
    assertEquals(0 to 5, model.start to model.end)

    // The click names the lens's range 0..5 and provider id, with point (7, 3).
    AreaClient.connection.act { client.textControl.codeVisionModel.clicked.fire(ClickInfo(RdTextRange(0, 5), PointModel(7, 3), "test.lenses", null)) }
    // The host keeps the click's mouse event on the entry under codeVisionEntryMouseEventKey, and
    // the wait returns it once it is set.
    val event = waitFor("the click on the host's lens") { entry.getUserData(codeVisionEntryMouseEventKey) }
    assertEquals(Point(7, 3), event.point)

    // The lens is removed through the same range marker that added it.
    TestHost.onEdt { client.editor.lensContext!!.removeLenses(listOf(lens)) }
    waitFor("the lens removed on the client", 30_000) { client.markup.removed.contains(model.id).takeIf { it } }
  }

  @Test
  fun `a rendered doc comment reaches the client with its rendered text, and the client's click on a link in it follows the link on the host`() {
    // The doc render model is named by this key string and passed to open, so navigation events
    // reach the host through it.
    val docs = DocRenderExtModel("DOC_RENDER_MODEL_EXTENSION_KEY")
    val client = ClientEditor.open("Docs.txt", docs)
    val manager = DocRenderItemManager.getInstance() as DocRenderItemManagerImpl
    // the comment's own target, whose link leads back to it
    val comment = object : DocumentationTarget {
      // The pointer always gives back this same target, so the identity check at the end can hold.
      override fun createPointer(): Pointer<out DocumentationTarget> = Pointer { this }
      override fun computePresentation() = TargetPresentation("hello")
      override fun resolveLink(url: String) = takeIf { url == "psi_element://hello" }
    }
    val item = TestHost.onEdt {
      // item is assigned inside the callback and read after the call. lateinit throws if the
      // callback has not run by then.
      lateinit var item: DocRenderItem
      (client.editor.markupModel as MarkupModelEx).addRangeHighlighterAndChangeAttributes(null, 0, 5, HighlighterLayer.SYNTAX, HighlighterTargetArea.EXACT_RANGE, false) {
        item = DocRenderItem(client.editor, it, "<a href='psi_element://hello'>hello</a>").apply { inlineDocumentationTarget = comment }
        manager.addItem(item)
      }
      item
    }
    // Before rendering, the client is expected to hold one doc render highlighter over the item's
    // range.
    val highlighter = waitFor("the rendered doc on the client") { client.markup.models<DocRenderHighlighterModel>().singleOrNull() }
    assertEquals(0 to 5, highlighter.startOffset to highlighter.endOffset)

    // Rendering the item is what should add the folding model carrying the rendered text.
    TestHost.onEdt { manager.render(item) }
    val fold = waitFor("the rendered text on the client") { client.markup.models<DocRenderFoldingModel>().singleOrNull() }
    // The fold must carry the rendered text and point back to the highlighter model's id.
    assertEquals("<a href='psi_element://hello'>hello</a>" to highlighter.id, fold.renderedText to fold.highlighterId)
    // The navigation names the fold's id and the same link that resolveLink accepts.
    AreaClient.connection.act { docs.navigate.fire(DocRenderNavigationEvent(fold.id, "psi_element://hello")) }
    // === requires the shown target to be the test's own object.
    waitFor("the link followed") { DocumentationManager.getInstance(TestHost.project).shownTargets.lastOrNull()?.takeIf { it === comment } }
  }
}
