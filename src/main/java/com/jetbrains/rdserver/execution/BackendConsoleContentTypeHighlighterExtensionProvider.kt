/*
 * Adds the console token type's name to highlighters sent to the client, so the client can tell
 * which kind of console output a highlighted range holds. Only range markers that carry a console
 * token type produce an extension; all others produce none.
 */
package com.jetbrains.rdserver.execution

import com.intellij.execution.impl.ConsoleTokenUtil
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.jetbrains.rd.ide.model.ConsoleContentTypeHighlighterExtension
import com.jetbrains.rd.ide.model.HighlighterExtension
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdserver.daemon.BackendHighlighterExtensionsProvider
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor

class BackendConsoleContentTypeHighlighterExtensionProvider : BackendHighlighterExtensionsProvider {
  override fun getExtensions(
    session: ClientAppSession,
    rangeMarker: RangeMarkerEx,
    contributor: BackendMarkupModelContributor,
    model: HighlighterModel,
  ): List<HighlighterExtension> {
    // Ranges without a console token type, such as ordinary editor highlights, return an empty
    // list.
    val contentType = ConsoleTokenUtil.getTokenType(rangeMarker)?.name ?: return emptyList()

    return listOf(ConsoleContentTypeHighlighterExtension(contentType))
  }
}
