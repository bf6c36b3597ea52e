/*
 * Tests the host's quick documentation model as the guest calls it. It covers a quick doc session
 * for a documentation target registered over a text range, following a link to another target, and
 * hover tooltips over an error highlight. The tooltip offers the highlight's fix as an action the
 * client can call. Doc is a fixed in-memory target, and ask starts any RdCall from the guest and
 * returns its unwrapped result.
 */
package com.jetbrains.rdserver.quickDoc

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.documentation.ide.actions.EditorDocumentationTargets
import com.intellij.model.Pointer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiFile
import com.jetbrains.rd.actions.TooltipActionId
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.HoverTooltip
import com.jetbrains.rd.ide.model.HoverTooltipRequest
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocRequest
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.daemon.ClientEditor
import com.jetbrains.rdserver.daemon.Guest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class QuickDocTest {
  /**
   * A target with a set name, HTML and links. Its pointer always returns this same object, and a
   * URL missing from links resolves to null.
   */
  private class Doc(val name: String, val html: String, val links: Map<String, Doc> = emptyMap()) : DocumentationTarget {
    override fun createPointer(): Pointer<out DocumentationTarget> = Pointer { this }
    override fun computePresentation() = TargetPresentation(name, "in $name.txt")
    override fun computeDocumentation() = DocumentationResult(html)
    override fun resolveLink(url: String) = links[url]
  }

  /** Calls the host as the client, once the host has set up the project for it, and waits for its answer. */
  private fun <A, R> RdCall<A, R>.ask(request: A): R {
    TestHost.loadProject(Guest.connection)
    // An empty EDT block runs before the call starts.
    TestHost.onEdt {}
    val task = Guest.connection.act { start(Lifetime.Eternal, request) }
    // unwrap gives the call's value, as opposed to the task result that holds it.
    return waitFor("the host's answer") { task.result.valueOrNull }.unwrap()
  }

  private fun QuickDocElementInfo.html() = text.parts.joinToString("") { it.text }

  @Test
  fun `the client's quick doc shows the documentation of the target under the offset, and its links lead to the linked target's`() {
    val client = ClientEditor.open("QuickDoc.txt")
    // The target covers offsets 0 up to 5, end excluded, so offset 2 is inside and offset 6 is
    // outside.
    EditorDocumentationTargets.add(client.document.document, TextRange(0, 5), Doc("hello", "<b>hello</b> greets", mapOf("psi_element://world" to Doc("world", "the <i>world</i>"))))
    val model = Guest.solution.quickDocHostModel

    val session = model.startQuickDocSession.ask(QuickDocRequest(client.id, 2, false, "", ""))!!
    assertEquals("<b>hello</b> greets" to "in hello.txt", session.info.html() to session.info.locationText)
    // The link text is looked up in the links map of the hello target.
    assertEquals("the <i>world</i>", session.fetchInfoByLink.ask("psi_element://world").html())
    // At offset 6 no target applies, so no session is started.
    assertEquals(null, model.startQuickDocSession.ask(QuickDocRequest(client.id, 6, false, "", "")))
  }

  @Test
  fun `the client's hover over an error with a fix gets the fix's action, by the error's highlighter, and choosing it runs the fix in the client's editor`() {
    val client = ClientEditor.open("Hover.txt")
    val fixed = CompletableFuture<Editor>()
    val fix = object : IntentionAction {
      override fun getText() = "Remove the word"
      override fun getFamilyName() = text
      override fun isAvailable(project: Project, editor: Editor, file: PsiFile) = true
      override fun invoke(project: Project, editor: Editor, file: PsiFile) { fixed.complete(editor) }
    }
    // An error over offsets 0 up to 5 with the test fix registered, so offset 3 lies inside it.
    val info = HighlightInfo(0, 5, "Unused word", "Unused word", TextAttributesKey.createTextAttributesKey("QUICK_DOC_TEST"), false)
      .also { it.registerFix(fix) }
    val daemon = DaemonCodeAnalyzer.getInstance(TestHost.project) as DaemonCodeAnalyzerImpl
    TestHost.onEdt { daemon.setHighlights(client.document.document, listOf(info)) }
    val model = Guest.solution.quickDocHostModel

    // The tooltip's action id is built from the fix text and the id of the highlighter the error
    // got.
    val actionId = TooltipActionId("Remove the word", info.highlighter.id).toActionId()
    assertEquals(HoverTooltip(actionId, "Remove the word"), model.calcHoverTooltip.ask(HoverTooltipRequest(client.id, 3)))
    // The action is called only once the client has the highlighter with that id.
    waitFor("the error on the client") { client.documentMarkup.highlighters[info.highlighter.id] }
    assertInstanceOf(RdSuccessResponse::class.java, client.callAction(actionId))
    // The fix must run within 20 seconds and receive the client's own editor.
    assertSame(client.editor, fixed.get(20, TimeUnit.SECONDS))
    TestHost.onEdt { daemon.setHighlights(client.document.document, emptyList()) }
    // With the highlights cleared, the same offset gives no tooltip.
    assertEquals(null, model.calcHoverTooltip.ask(HoverTooltipRequest(client.id, 3)))
  }
}
