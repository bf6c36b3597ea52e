/*
 * Checks the host's console filters as a guest uses them. Applying a filter kind sends a fixed
 * text to the host and gets back hyperlink models. The stack trace kind links the file and line in
 * that text, and the console kind finds nothing. Firing navigation with a returned link opens the
 * linked file in the guest's editor.
 */
package com.jetbrains.rdserver.filters

import com.jetbrains.ide.model.highlighterRegistration.IdeaTextAttributesKey
import com.jetbrains.rd.ide.model.FilterHyperlinkContext
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.FilterParameters
import com.jetbrains.rd.ide.model.getFilterProviderModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.daemon.Guest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

class ConsoleFilterTest {
  private val text = "Exception\n\tat Main.run(Trace.txt:2)\n"

  /** Applies the host's filters to the text, once the host has bound the model. */
  private fun apply(kind: FilterKind) = Guest.solution.let { solution ->
    waitFor("the filter host") { runCatching { Guest.connection.act { getFilterProviderModel(solution).applyFilter.sync(FilterParameters(text, kind)) } }.getOrNull() }
  }

  @Test
  fun `stack-trace links in the client's text come back as hyperlinks in whole-text offsets, and following one opens the place in the client's editor`() {
    // The linked file is written into the project so the filter can resolve the reference and
    // navigation can open it.
    Files.writeString(Path.of(TestHost.project.basePath!!, "Trace.txt"), "first\nsecond\n")
    val link = apply(FilterKind.StackTrace).single() as FilterHyperlinkModel
    // The link's offsets count from the start of the whole text, so they cut exactly "Trace.txt:2"
    // out of it.
    assertEquals("Trace.txt:2", text.substring(link.textStartOffset, link.textEndOffset))
    assertEquals("HYPERLINK_ATTRIBUTES", (link.highlighterType as IdeaTextAttributesKey).externalName)
    // The console kind gives no links for this text.
    assertEquals(emptyList<Any>(), apply(FilterKind.Console))

    val solution = Guest.solution
    Guest.connection.act { getFilterProviderModel(solution).navigate.fire(FilterHyperlinkContext(text, FilterKind.All, link)) }
    waitFor("the linked file to open for the client") { TestHost.editorOf(Guest.client, "Trace.txt") }
  }
}
