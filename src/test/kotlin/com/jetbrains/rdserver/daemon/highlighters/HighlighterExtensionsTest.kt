/*
 * Tests how host-side highlighter features reach a client editor and how the client's requests
 * come back to them. It covers line markers with tooltips and clicks, gutter icon tooltips, clicks
 * and popup groups, unknown action ids, error tooltips, hyperlinks and occurrence highlights. The
 * helpers share the test's key. highlight adds a range highlighter over 0..5 straight to the
 * editor's markup model. daemonHighlight makes the daemon hold one info for the document and then
 * configures its highlighter. keyed waits for the single syntax highlighter in a client markup
 * whose keys include the test key. Highlights added to the editor are read from client.markup, and
 * daemon highlights from client.documentMarkup. Tests that add highlighters themselves dispose
 * them at the end.
 */
package com.jetbrains.rdserver.daemon.highlighters

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.highlighting.HighlightManagerImpl
import com.intellij.codeInsight.hint.HintManager
import com.jetbrains.codeWithMe.model.SyntaxHighlighterModel
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.util.LayeredTextAttributes
import com.intellij.openapi.editor.markup.ActiveGutterRenderer
import com.intellij.openapi.editor.markup.DefaultLineMarkerRenderer
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.LineMarkerRendererEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.highlighterRegistration.IdeaTextAttributesKey
import com.jetbrains.rd.actions.TooltipActionId
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.editor.markup.getGutterMarkTooltipProviderModel
import com.jetbrains.rd.ide.model.ActionModelWithId
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.ide.model.HtmlStringTooltipModel
import com.jetbrains.rd.ide.model.HyperlinkNavigateModel
import com.jetbrains.rd.ide.model.LineMarkerActionModel
import com.jetbrains.rd.ide.model.LineMarkerClickEvent
import com.jetbrains.rd.ide.model.LineMarkerHighlighterModel
import com.jetbrains.rd.ide.model.OccurrenceHighlighterModel
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.StringTooltipModel
import com.jetbrains.rd.ide.model.TooltipProviderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.daemon.ClientEditor
import com.jetbrains.rdserver.daemon.ClientMarkup
import com.jetbrains.rdserver.daemon.highlighters.hyperlink.BackendHyperlinkNavigateModelExtensionHandler
import com.jetbrains.rdserver.daemon.highlighters.lineMarkers.BackendLineMarkerMarkupModelExtensionHandler
import com.jetbrains.rdserver.requests.AreaClient
import java.awt.event.MouseEvent
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.Icon
import javax.swing.ImageIcon
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HighlighterExtensionsTest {
  /**
   * On the client the key appears as IdeaTextAttributesKey(null, externalName), since it has no
   * fallback.
   */
  private val key = TextAttributesKey.createTextAttributesKey("HIGHLIGHTER_EXTENSIONS_TEST")

  /** Adds a highlighter over the first word of the client's editor, set up by [setUp]. */
  private fun highlight(client: ClientEditor, setUp: (RangeHighlighterEx) -> Unit): RangeHighlighter = TestHost.onEdt {
    (client.editor.markupModel as MarkupModelEx).addRangeHighlighterAndChangeAttributes(null, 0, 5, HighlighterLayer.SYNTAX, HighlighterTargetArea.EXACT_RANGE, false) { setUp(it) }
  }

  /** A highlighter styled by the test's key, as the client got it from [markup]. */
  private fun keyed(markup: ClientMarkup): SyntaxHighlighterModel =
    waitFor("the highlighter on the client") { markup.models<SyntaxHighlighterModel>().singleOrNull { IdeaTextAttributesKey(null, key.externalName) in it.keys } }

  /** Has the daemon hold [info] in the client's file, its highlighter set up by [setUp]; the highlight as the client got it. */
  private fun daemonHighlight(client: ClientEditor, info: HighlightInfo = HighlightInfo(0, 5, "Unused word", null, key, false),
                              setUp: (RangeHighlighterEx) -> Unit = {}): SyntaxHighlighterModel {
    TestHost.onEdt {
      (DaemonCodeAnalyzer.getInstance(TestHost.project) as DaemonCodeAnalyzerImpl).setHighlights(client.document.document, listOf(info))
      // The highlighter is configured in the same EDT call as setHighlights, after it, so no other
      // EDT task runs between the two.
      setUp(info.highlighter)
    }
    // The daemon's highlight is looked for in the document's markup, not the editor's.
    return keyed(client.documentMarkup)
  }

  @Test
  fun `an active line marker reaches the client, which gets its tooltip, and the client's click on it runs its action in the client's editor`() {
    // Both models are named by the line marker handler's keys and passed to open, so requests
    // through them reach that handler.
    val actions = LineMarkerActionModel(BackendLineMarkerMarkupModelExtensionHandler.LINE_MARKER_ACTIONS_KEY.toString())
    val tooltips = TooltipProviderModel(BackendLineMarkerMarkupModelExtensionHandler.LINE_MARKER_TOOLTIPS_KEY.toString())
    val client = ClientEditor.open("LineMarkers.txt", actions, tooltips)
    val clicked = CompletableFuture<Editor>()
    // Implementing ActiveGutterRenderer is what should make the client's model report isActive.
    val renderer = object : DefaultLineMarkerRenderer(key, 2, 0, LineMarkerRendererEx.Position.LEFT), ActiveGutterRenderer {
      override fun getTooltipText() = "Changed lines"
      override fun doAction(editor: Editor, e: MouseEvent) { clicked.complete(editor) }
    }
    val highlighter = highlight(client) { it.lineMarkerRenderer = renderer }
    // singleOrNull keeps the wait going until exactly one line marker model is present.
    val model = waitFor("the line marker on the client") { client.markup.models<LineMarkerHighlighterModel>().singleOrNull() }
    assertTrue(model.isActive)

    // sync blocks for the host's answer, which carries the renderer's getTooltipText.
    assertEquals("Changed lines", AreaClient.connection.act { tooltips.getTooltip.sync(model.id) }.text)
    AreaClient.connection.act { actions.click.fire(LineMarkerClickEvent(model.id)) }
    // assertSame shows the action ran with the client's own editor, not another editor of the same
    // file.
    assertSame(client.editor, clicked.get(20, TimeUnit.SECONDS))
    TestHost.onEdt { highlighter.dispose() }
  }

  @Test
  fun `the client's request for a gutter icon's tooltip is answered with the icon's tooltip`() {
    val client = ClientEditor.open("Gutter.txt")
    val icon = object : GutterIconRenderer() {
      override fun getIcon(): Icon = ImageIcon()
      override fun getTooltipText() = "Overrides a method"
    }
    val model = daemonHighlight(client) { it.gutterIconRenderer = icon }

    // start returns a task whose result is filled in later, so the next line waits on it.
    val task = AreaClient.connection.act { getGutterMarkTooltipProviderModel(client.documentMarkup.model).getTooltip.start(Lifetime.Eternal, model.id) }
    // The cast fails if the host answered with anything but a success.
    val result = waitFor("the tooltip") { task.result.valueOrNull } as RdTaskResult.Success<*>
    assertEquals("Overrides a method", (result.value as StringTooltipModel).text)
  }

  @Test
  fun `the client's click on a gutter icon runs the icon's click action in its editor, and an action of the icon's popup group it expanded runs at its request`() {
    val client = ClientEditor.open("GutterClick.txt")
    val clicked = CompletableFuture<Editor>()
    val chosen = CompletableFuture<Editor>()
    val icon = object : GutterIconRenderer() {
      override fun getIcon(): Icon = ImageIcon()
      override fun getClickAction() = object : AnAction() {
        override fun actionPerformed(e: AnActionEvent) { clicked.complete(e.getData(CommonDataKeys.EDITOR)) }
      }
      override fun getPopupMenuActions() = DefaultActionGroup(object : AnAction("Go to overridden") {
        override fun actionPerformed(e: AnActionEvent) { chosen.complete(e.getData(CommonDataKeys.EDITOR)) }
      })
    }
    val model = daemonHighlight(client) { it.gutterIconRenderer = icon }

    // A gutter click is addressed by an action id built from the renderer kind, the click kind and
    // the highlighter model's id.
    assertInstanceOf(RdSuccessResponse::class.java, client.callAction("GutterIconRenderer:LEFT_CLICK:${model.id}"))
    assertSame(client.editor, clicked.get(20, TimeUnit.SECONDS))
    val groupId = "GutterIconRenderer:POPUP_GROUP:${model.id}"
    // The async actions extension is created on the protocol if it does not exist yet.
    val actions = AreaClient.connection.act { it.getOrCreateExtension(AsyncActionsModel::class) { AsyncActionsModel() } }
    // The group is expanded for the gutter popup place, using the client's timestamps.
    val popup = AreaClient.connection.act { actions.expandGroup.start(Lifetime.Eternal, AsyncActionUpdateRequest(groupId, "EditorGutterPopup", client.timestamps)) }
    val expanded = (waitFor("the popup actions") { popup.result.valueOrNull } as RdTaskResult.Success).value
    // The expanded tree must hold exactly one child, the group itself, which holds exactly one
    // action. That action's id is what the client calls next.
    val item = (expanded.children.single().also { assertEquals(groupId, it.id) }.children.single() as ActionModelWithId).actionId
    // Presentations must cover exactly the group and its action.
    assertEquals(setOf(groupId, item), expanded.presentations.map { it.id }.toSet())
    assertEquals("Go to overridden", expanded.presentations.single { it.id == item }.presentation.text)

    assertInstanceOf(RdSuccessResponse::class.java, client.callAction(item))
    assertSame(client.editor, chosen.get(20, TimeUnit.SECONDS))
  }

  @Test
  fun `the client's request to run a gutter icon's click or a tooltip's fix that names none fails as for an unknown action`() {
    val client = ClientEditor.open("GutterUnknown.txt")
    // The host is asked to run a left click and a tooltip fix for highlighter id Long.MAX_VALUE,
    // and both requests must fail.
    assertInstanceOf(RdFailureResponse::class.java, client.callAction("GutterIconRenderer:LEFT_CLICK:${Long.MAX_VALUE}"))
    assertInstanceOf(RdFailureResponse::class.java, client.callAction(TooltipActionId("Fix it", Long.MAX_VALUE).toActionId()))
  }

  @Test
  fun `the client's request for the tooltip of an error the daemon holds is answered with the error's tooltip and description`() {
    // Passed as a document extension, so tooltips are answered for highlights in the document's
    // markup, where the daemon's info lives.
    val tooltips = TooltipProviderModel("TOOLTIP_PROVIDER_MODEL_KEY")
    val client = ClientEditor.open("Errors.txt", documentExtensions = listOf(tooltips))
    // The info's description is "Unused word" and its tooltip is the HTML string, so the test can
    // check each one comes back in its own field.
    val model = daemonHighlight(client, HighlightInfo(0, 5, "Unused word", "<html>Unused <b>word</b></html>", key, false))

    val tooltip = AreaClient.connection.act { tooltips.getTooltip.sync(model.id) } as HtmlStringTooltipModel
    // text holds the info's tooltip and description its description.
    assertEquals("<html>Unused <b>word</b></html>" to "Unused word", tooltip.text to tooltip.description)
  }

  @Test
  fun `the client's click on a hyperlink in its editor follows the link on the host`() {
    val navigate = HyperlinkNavigateModel(BackendHyperlinkNavigateModelExtensionHandler.KEY.toString())
    val client = ClientEditor.open("Links.txt", navigate)
    val followed = CompletableFuture<Project>()
    val link = HyperlinkInfo { followed.complete(it) }
    val highlighter = highlight(client) {
      // The test key is set as the highlighter's text attributes, and this is what lets keyed find
      // the hyperlink's model on the client.
      it.setTextAttributes(LayeredTextAttributes(arrayOf(key)))
      EditorHyperlinkSupport.get(client.editor).createHyperlink(it, link)
    }
    // createHyperlink works on the editor's markup, so the model is looked for in client.markup.
    val model = keyed(client.markup)

    AreaClient.connection.act { navigate.navigate.fire(model.id) }
    // HyperlinkInfo is called with the host's project when the link is followed.
    assertSame(TestHost.project, followed.get(20, TimeUnit.SECONDS))
    TestHost.onEdt { highlighter.dispose() }
  }

  @Test
  fun `an occurrence highlight reaches the client with the hints that hide it and its key`() {
    val client = ClientEditor.open("Occurrences.txt")
    val added = mutableListOf<RangeHighlighter>()
    // addOccurrenceHighlight appends the highlighters it creates to added, which is later used to
    // remove them.
    TestHost.onEdt { HighlightManagerImpl.getInstance(TestHost.project).addOccurrenceHighlight(client.editor, 0, 5, key, HintManager.HIDE_BY_ESCAPE, added) }
    val model = waitFor("the occurrence on the client") { client.markup.models<OccurrenceHighlighterModel>().singleOrNull() }
    // The hide flags passed on the host must arrive unchanged.
    assertEquals(HintManager.HIDE_BY_ESCAPE, model.hideFlags)
    assertEquals(IdeaTextAttributesKey(null, "HIGHLIGHTER_EXTENSIONS_TEST"), model.textAttributesKey)

    // single() fails unless the call created exactly one highlighter.
    TestHost.onEdt { added.single().dispose() }
    // The wait ends once the client's removed ids include the occurrence's model id.
    waitFor("the occurrence removed on the client") { client.markup.removed.contains(model.id).takeIf { it } }
  }
}
