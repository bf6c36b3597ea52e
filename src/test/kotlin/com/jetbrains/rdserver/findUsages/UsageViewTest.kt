/*
 * Checks find usages run from a guest's editor. The guest calls the action, and the test takes the
 * one session the host then lists. It waits until that session is complete and holds both usages,
 * which are checked as line and offset pairs along with the search target. A picked usage opens in
 * the guest's editor at its offset; after a new file with the word is written, rerunning the same
 * session ends with three usages, and the sessions are cleared at the end.
 */
package com.jetbrains.rdserver.findUsages

import com.intellij.openapi.fileEditor.TextEditor
import com.jetbrains.rd.ide.model.RdFindUsagesSession
import com.jetbrains.rd.ide.model.RdMergeableUsage
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RdUsageNavigationData
import com.jetbrains.rd.ide.model.findUsagesHost
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.daemon.ClientEditor
import com.jetbrains.rdserver.daemon.Guest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

class UsageViewTest {
  @Test
  fun `a guest's find usages shows in a find-usages view of its own, with each usage's place, opens the usage it picks in its editor, and can run again`() {
    Files.writeString(Path.of(TestHost.project.basePath!!, "Usages.txt"), "quokka beta\nquokka\n")
    val client = ClientEditor.open("Usages.txt")
    val solution = Guest.solution
    assertInstanceOf(RdSuccessResponse::class.java, client.callAction("FindUsages"))
    // singleOrNull keeps waiting while the map holds no session or more than one.
    val session = waitFor("the guest's view") { solution.findUsagesHost.sessions.values.singleOrNull() } as RdFindUsagesSession
    fun places() = session.usages.items.flatten().map { it as RdMergeableUsage }.map { it.position.line to it.startOffset }
    // takeIf turns false into null, so waitFor keeps polling until the search is complete and both
    // usages are there.
    waitFor("the search to complete") { (session.isSearchComplete.valueOrNull == true && places().size == 2).takeIf { it } }
    assertEquals(setOf(0 to 0, 1 to 12), places().toSet())
    assertEquals(listOf("quokka"), session.targets.targets.map { it.name })

    val second = session.usages.items.flatten().single { it.startOffset == 12 }
    session.usages.navigateTo.sync(RdUsageNavigationData(second.index, true))
    val editor = waitFor("the usage opened for the guest") { TestHost.editorOf(Guest.client, "Usages.txt") as? TextEditor }
    assertEquals(12, TestHost.onEdt { editor.editor.caretModel.offset })

    // Adds a third occurrence in another file, so a rerun that searches again yields three usages.
    Files.writeString(Path.of(TestHost.project.basePath!!, "MoreUsages.txt"), "quokka\n")
    Guest.connection.act { session.reRun.fire(Unit) }
    waitFor("the second search") { (session.isSearchComplete.valueOrNull == true && places().size == 3).takeIf { it } }
    Guest.connection.act { solution.findUsagesHost.sessions.clear() }
  }
}
