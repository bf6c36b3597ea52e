package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.HighlighterExtension
import com.jetbrains.rd.ide.model.HighlighterModel

/**
 * Adds extensions to the model of a highlighter before it is sent to the client.
 */
interface BackendHighlighterExtensionsProvider {
  companion object {
    val EP_NAME: ExtensionPointName<BackendHighlighterExtensionsProvider> = ExtensionPointName("com.intellij.rdserver.highlighterExtensionsProvider")
  }

  /**
   * Called for each highlighter model sent to the session's client; an empty list adds no
   * extensions from this provider.
   */
  fun getExtensions(session: ClientAppSession, rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor, model: HighlighterModel): List<HighlighterExtension>
}
