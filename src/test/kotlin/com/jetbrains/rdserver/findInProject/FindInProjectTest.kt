/*
 * Checks find in files as a guest drives it. The search helper sets a new session on the guest's
 * model and collects each usage the host sends through the session's consumer. It returns once the
 * ready signal fires, or fails with a timeout after twenty seconds. One test checks the lines,
 * highlighted chunks and navigation offsets of plain matches and opens a picked match; the other
 * shows that a pattern which fails to compile ends with no matches.
 */
package com.jetbrains.rdserver.findInProject

import com.intellij.openapi.fileEditor.TextEditor
import com.jetbrains.codeWithMe.model.RdFindInProjectNavigation
import com.jetbrains.codeWithMe.model.RdFindInProjectSession
import com.jetbrains.codeWithMe.model.RdFindInProjectUsage
import com.jetbrains.codeWithMe.model.RdFindModel
import com.jetbrains.codeWithMe.model.findInProjectModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.daemon.Guest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class FindInProjectTest {
  /** The client's search of its model for [toFind]: the matches the host sent until it said ready. */
  private fun search(toFind: String, regularExpression: Boolean = false): List<RdFindInProjectUsage> {
    val usages = CopyOnWriteArrayList<RdFindInProjectUsage>()
    val ready = CompletableFuture<Unit>()
    val solution = Guest.solution
    Guest.connection.act {
      val session = RdFindInProjectSession(RdFindModel(toFind, false, regularExpression, true, true, null, null, "ANY"))
      // Usages arrive on the protocol's thread, so a copy-on-write list holds them.
      session.consumer.advise(Lifetime.Eternal) { usages += it }
      session.ready.advise(Lifetime.Eternal) { ready.complete(Unit) }
      solution.findInProjectModel.session.set(session)
    }
    // Blocks until ready; if the host never signals, get throws a timeout after twenty seconds.
    ready.get(20, TimeUnit.SECONDS)
    return usages
  }

  @Test
  fun `find in files sends every match with its one-based line and the text around it, then ready, and opens the one the client picks in its editor`() {
    Files.writeString(Path.of(TestHost.project.basePath!!, "Haystack.txt"), "one\ntwo needle three\nneedle\n")
    val solution = Guest.solution
    val usages = search("needle")
    assertEquals(listOf(2 to "two |needle| three", 3 to "|needle|"),
                 usages.map { u -> u.line to u.chunks.joinToString("") { if (it.attributes.style and 0x40 != 0) "|${it.text}|" else it.text } })
    // In "one\ntwo needle three\nneedle\n" the first match starts after "one\n" and "two ", at 8,
    // and the second after the 17 characters of line two, at 4 plus 17, so 21.
    assertEquals(listOf(8, 21), usages.map { it.navigationOffset })

    Guest.connection.act { solution.findInProjectModel.navigate.fire(RdFindInProjectNavigation(usages[1].fileId, usages[1].navigationOffset, true)) }
    val editor = TestHost.waitFor("the match opened for the client") { TestHost.editorOf(Guest.client, "Haystack.txt") as? TextEditor }
    // The caret lands on the picked match's navigation offset.
    assertEquals(21, TestHost.onEdt { editor.editor.caretModel.offset })
  }

  @Test
  fun `find in files with a regular expression that does not compile finds nothing and ends`() {
    Files.writeString(Path.of(TestHost.project.basePath!!, "Unbalanced.txt"), "foo(bar)\n")
    // "foo(" leaves its group open, so the search finds nothing yet still reaches ready.
    assertEquals(emptyList<RdFindInProjectUsage>(), search("foo(", regularExpression = true))
  }
}
