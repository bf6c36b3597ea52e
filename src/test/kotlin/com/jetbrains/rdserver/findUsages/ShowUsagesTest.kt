/*
 * Checks the show-usages popup a guest opens from its editor. The action is called in the guest's
 * editor, and the found helper polls the host's find usages sessions for the single one of a given
 * type that is complete and holds usages at offsets 0 and 11, optionally skipping one already
 * seen. From the popup the test navigates to a usage and reruns it in a named scope, which yields
 * a new popup session. It then passes the search on to a find usages session and clears the
 * sessions at the end.
 */
package com.jetbrains.rdserver.findUsages

import com.intellij.openapi.fileEditor.TextEditor
import com.jetbrains.rd.ide.model.RdFindUsagesSession
import com.jetbrains.rd.ide.model.RdMergeableUsage
import com.jetbrains.rd.ide.model.RdShowUsagesSession
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RdUsageNavigationData
import com.jetbrains.rd.ide.model.RdUsagesSession
import com.jetbrains.rd.ide.model.findUsagesHost
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.daemon.ClientEditor
import com.jetbrains.rdserver.daemon.Guest
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test

class ShowUsagesTest {
  @Test
  fun `a guest's show-usages popup reaches its editor with the usages of the word at its caret, opens the usage it picks in its editor, and its requests run again in a chosen scope or in the Find tool window`() {
    Files.writeString(Path.of(TestHost.project.basePath!!, "ShowUsages.txt"), "numbat and numbat\n")
    val client = ClientEditor.open("ShowUsages.txt")
    val solution = Guest.solution
    assertInstanceOf(RdSuccessResponse::class.java, client.callAction("ShowUsages"))

    // Offsets of every usage across all groups, sorted so that their order of arrival does not
    // matter.
    fun RdUsagesSession.offsets() = usages.items.flatten().map { (it as RdMergeableUsage).startOffset }.sorted()
    // The Find tool window's session is marked complete as its search ends, and may get the usages found last just after
    fun <T : RdUsagesSession> found(what: String, type: Class<T>, other: Any? = null): T = waitFor(what) {
      solution.findUsagesHost.sessions.values.filterIsInstance(type)
        .singleOrNull { it !== other && it.isSearchComplete.valueOrNull == true && it.offsets() == listOf(0, 11) }
    }
    val popup = found("the popup on the client", RdShowUsagesSession::class.java)
    // The popup is tied to the guest's text control, searches all places, and names the word under
    // the caret.
    assertEquals(Triple(client.id, "All Places", "numbat"), Triple(popup.textControlId, popup.scopeName, popup.searchTargetString))

    // Navigation picks the usage by its index in the session, found through its start offset of
    // 11.
    popup.usages.navigateTo.sync(RdUsageNavigationData(popup.usages.items.flatten().single { it.startOffset == 11 }.index, true))
    val editor = waitFor("the usage opened for the guest") { TestHost.editorOf(Guest.client, "ShowUsages.txt") as? TextEditor }
    assertEquals(11, TestHost.onEdt { editor.editor.caretModel.offset })

    Guest.connection.act { popup.changeScope.fire("All Places") }
    // Passing the first popup as other makes the wait pass only on a new session, not on the old
    // one.
    found("the popup in the chosen scope", RdShowUsagesSession::class.java, popup)
    Guest.connection.act { popup.runFindUsages.fire(Unit) }
    found("the usages in the Find tool window", RdFindUsagesSession::class.java)

    // Empties the shared sessions map, so a later single-session lookup does not find this test's
    // sessions.
    Guest.connection.act { solution.findUsagesHost.sessions.clear() }
  }
}
