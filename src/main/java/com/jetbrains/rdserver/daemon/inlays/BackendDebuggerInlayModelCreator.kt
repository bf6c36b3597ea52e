/*
 * Turns debugger inline-value inlays into protocol models that the client paints. accept admits a
 * range marker only when the Lux debugger is used for the contributor's session and the marker is
 * an Inlay whose renderer is an InlineDebugRendererBase. createModel repeats the type checks and
 * copies into an InlineDebugRendererModel the renderer's presentation as rich text, its flags, and
 * the inlay's id, offsets and greediness. Every model shares the same default properties.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.xdebugger.impl.inline.InlineDebugRendererBase
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.InlineDebugRendererModel
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendRangeMarkerModelCreator
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

class BackendDebuggerInlayModelCreator : BackendRangeMarkerModelCreator {
  override fun accept(
    rangeMarker: RangeMarkerEx,
    contributor: BackendMarkupModelContributor,
  ): Boolean {
    // This check runs first, so without the Lux debugger no inlay is accepted, whatever its
    // renderer.
    if (!BackendDebuggerHost.useLuxDebugger(contributor.appSession)) return false
    return rangeMarker is Inlay<*> && rangeMarker.renderer is InlineDebugRendererBase
  }

  override fun createModel(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): InlineDebugRendererModel? {
    // Returns null rather than failing when called for a marker that accept would reject.
    if (rangeMarker !is Inlay<*>) return null
    val renderer = rangeMarker.renderer as? InlineDebugRendererBase ?: return null
    val presentation = renderer.presentation

    // order is fixed at 0, isValid at true and isMultilineText at false, and the two unnamed
    // arguments are null. The cast throws ClassCastException if the contributor's document version
    // is not an AbstractDocumentVersion.
    return InlineDebugRendererModel(
      richText = presentation.toRichText(),
      isInExecutionPointCached = renderer.isInExecutionPointCached,
      isCustomNode = renderer.isCustomNode,
      isErrorMessage = renderer.isErrorMessage,
      specialRenderId = renderer.specialRenderId,
      order = 0,
      isValid = true,
      documentVersion = contributor.documentVersion as AbstractDocumentVersion,
      isGreedyToLeft = rangeMarker.isGreedyToLeft,
      isGreedyToRight = rangeMarker.isGreedyToRight,
      isMultilineText = false,
      null,
      null,
      id = rangeMarker.id,
      properties = PROPERTIES,
      offset = rangeMarker.startOffset,
      offsetEnd = rangeMarker.endOffset,
    )
  }

  companion object {
    /**
     * No meaningfull properties are required since painting is done on the client side and the backend
     * only gives the client a model to paint.
     */
    private val PROPERTIES: HighlighterProperties = BackendHighlighterRegistrationsHost.createDefaultProperties(
      "IJ.DEBUG_INLINE_INLAY",
    )
  }
}
