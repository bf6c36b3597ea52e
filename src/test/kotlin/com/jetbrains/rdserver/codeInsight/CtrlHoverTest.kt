/*
 * Registers WordDeclarations as a ctrl-mouse data provider and checks the guest's ctrl-hover
 * requests through the hyperlink highlighting model: declaration mode gets the word's range and
 * text, and the other modes get nothing. WordDeclarations treats every run of letters as its own
 * declaration.
 */
package com.jetbrains.rdserver.codeInsight

import com.intellij.codeInsight.navigation.CtrlMouseData
import com.intellij.codeInsight.navigation.CtrlMouseDataProvider
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.serviceContainer.PluginXml
import com.jetbrains.rd.ide.model.BrowseMode
import com.jetbrains.rd.ide.model.HyperlinkHighlightingArgs
import com.jetbrains.rd.ide.model.HyperlinkHighlightingResult
import com.jetbrains.rd.ide.model.HyperlinkHighlightingResultBase
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.hyperlinkHighlightingModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.daemon.ClientEditor
import com.jetbrains.rdserver.daemon.Guest
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** A language's go-to-declaration: every word declares itself. */
class WordDeclarations : CtrlMouseDataProvider {
  /**
   * Answers only for go-to-declaration; every other action id gets null.
   */
  override fun getCtrlMouseData(actionId: String, editor: Editor, file: PsiFile, offset: Int): CtrlMouseData? {
    if (actionId != IdeActions.ACTION_GOTO_DECLARATION) return null
    val text = editor.document.text
    // No answer past the end of the text or on a character that is not a letter.
    if (offset >= text.length || !text[offset].isLetter()) return null
    // Walks back while letters last; the last index reached is the word's start. For "hello" at
    // offset 2: 2, 1, 0 are letters, so start is 0.
    val start = (offset downTo 0).takeWhile { text[it].isLetter() }.last()
    // Walks forward the same way; the end is one past the last letter. For "hello\n" at offset 2:
    // 2, 3, 4 are letters, so end is 5.
    val end = (offset until text.length).takeWhile { text[it].isLetter() }.last() + 1
    // One range, and the text "word " followed by the word.
    return CtrlMouseData(listOf(TextRange(start, end)), "word ${text.substring(start, end)}")
  }
}

class CtrlHoverTest {
  /** Asks as the client, once the host has set up the project for it. */
  private fun hover(client: ClientEditor, offset: Int, mode: BrowseMode): HyperlinkHighlightingResultBase? {
    // Each call makes the host load the project for the guest before asking.
    TestHost.loadProject(Guest.connection)
    // An empty block run on the EDT, so the host's setup queued there is handled before the
    // request is sent.
    TestHost.onEdt {}
    // The call runs for Lifetime.Eternal; the arguments name the client's text control, the offset
    // and the browse mode.
    val task = Guest.connection.act { Guest.solution.hyperlinkHighlightingModel.elementRange.start(Lifetime.Eternal, HyperlinkHighlightingArgs(client.id, offset, mode)) }
    // Waits until the call has a result, then unwraps it, so a failed call surfaces here.
    return waitFor("the host's answer") { task.result.valueOrNull }.unwrap()
  }

  @Test
  fun `the client's ctrl-hover gets the range and text of what the word leads to, and nothing when it browses nowhere`() {
    val point = CtrlMouseDataProvider.EP_NAME.name
    // Adds the extension element only when none names WordDeclarations, so running the test again
    // does not register the provider twice.
    if (PluginXml.getInstance().getExtensionElements(point).none { it.getAttribute("implementation") == WordDeclarations::class.java.name }) {
      val element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("ctrlMouseDataProvider")
      element.setAttribute("implementation", WordDeclarations::class.java.name)
      PluginXml.getInstance().extensions.getOrPut(point) { ArrayList() }.add(element)
    }
    val client = ClientEditor.open("CtrlHover.txt")

    // Offset 2 is inside "hello", which the provider traced above turns into range (0, 5) and text
    // "word hello".
    assertEquals(HyperlinkHighlightingResult(RdTextRange(0, 5), "word hello"), hover(client, 2, BrowseMode.Declaration))
    // The provider answers only go-to-declaration, so browse modes None and Implementation both
    // get null.
    assertNull(hover(client, 2, BrowseMode.None))
    assertNull(hover(client, 2, BrowseMode.Implementation))
  }
}
