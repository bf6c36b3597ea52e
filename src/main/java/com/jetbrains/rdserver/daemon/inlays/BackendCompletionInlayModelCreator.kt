/*
 * Converts inline completion inlays into completion suffix highlighter models. `accept` takes a
 * marker only when the `isRhizomeUsed` check is false, the marker is an `Inlay` and its renderer
 * is an `InlineCompletionLineRenderer`. `createModel` repeats those type checks, maps each render
 * block to a text block with converted attributes and records whether the inlay sits inline in the
 * text.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.codeInsight.inline.completion.InlineCompletionRemDevUtils
import com.intellij.codeInsight.inline.completion.render.InlineCompletionLineRenderer
import com.intellij.codeInsight.inline.completion.render.InlineCompletionRenderTextBlock
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.jetbrains.rd.ide.model.CompletionSuffixInlayHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.InlineCompletionTextBlock
import com.jetbrains.rd.platform.daemon.toModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendRangeMarkerModelCreator

class BackendCompletionInlayModelCreator : BackendRangeMarkerModelCreator {
  override fun accept(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): Boolean {
    // When this returns true, this creator accepts no marker at all.
    if (InlineCompletionRemDevUtils.isRhizomeUsed()) return false
    val inlay = rangeMarker as? Inlay<*> ?: return false
    return inlay.renderer is InlineCompletionLineRenderer
  }

  override fun createModel(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): HighlighterModel? {
    // A non-inlay marker yields no model instead of an exception.
    val inlay = rangeMarker as? Inlay<*> ?: return null
    val renderer = inlay.renderer
    // Throws IllegalStateException if the renderer is no longer a line renderer since `accept`
    // ran.
    check(renderer is InlineCompletionLineRenderer)
    // Only INLINE placement counts as a suffix; any other placement sends false.
    val isSuffix = inlay.placement == Inlay.Placement.INLINE
    return CompletionSuffixInlayHighlighterModel(
      renderer.blocks.map { it.toModel() },
      isSuffix,
      0,
      true,
      contributor.documentVersion,
      rangeMarker.isGreedyToLeft,
      rangeMarker.isGreedyToRight,
      false,
      null,
      null,
      inlay.id,
      SUFFIX_PROPERTIES,
      inlay.startOffset,
      inlay.endOffset,
    )
  }

  private fun InlineCompletionRenderTextBlock.toModel() =
    InlineCompletionTextBlock(text, attributes.toModel())

  companion object {
    // A single properties object in the companion, shared by all instances of this creator.
    private val SUFFIX_PROPERTIES = BackendHighlighterRegistrationsHost.createDefaultProperties("IJ.COMPLETION_SUFFIX_INLAY")
  }
}
