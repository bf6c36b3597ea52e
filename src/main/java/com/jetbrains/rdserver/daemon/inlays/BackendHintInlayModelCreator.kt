/*
 * Builds transport models for editor inlays drawn by HintRenderer. accept checks that the marker
 * is an inlay with that renderer. createModel casts without checking, so it must only follow a
 * true accept. It turns the renderer text into rich text and maps the placement through toModel.
 * It packs both with the marker's id, offsets, greediness and relation to preceding text, plus the
 * contributor's document version. Every model gets the same all-false InlayProperties and the
 * shared PROPERTIES instance.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.codeInsight.daemon.impl.HintRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.HintInlayHighlighterModel
import com.jetbrains.rd.ide.model.InlayPlacement
import com.jetbrains.rd.ide.model.InlayProperties
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendRangeMarkerModelCreator
import com.jetbrains.rdserver.toRichText

class BackendHintInlayModelCreator : BackendRangeMarkerModelCreator {
  companion object {
    /**
     * Created once with the "IJ.INLAY" key when the companion object initializes, then reused for
     * each model.
     */
    private val PROPERTIES: HighlighterProperties = BackendHighlighterRegistrationsHost.createDefaultProperties("IJ.INLAY")
  }

  override fun accept(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): Boolean {
    val inlay = rangeMarker as? Inlay<*> ?: return false
    return inlay.renderer is HintRenderer
  }

  override fun createModel(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): HighlighterModel? {
    rangeMarker as Inlay<*>
    val renderer = rangeMarker.renderer as HintRenderer

    // Either a null renderer text or a failed toRichText conversion makes the method return null,
    // so no model is produced for that inlay.
    val text: RichTextModel = (renderer.text ?: return null).toRichText() ?: return null

    val model = HintInlayHighlighterModel(
      toModel(rangeMarker.placement),
      rangeMarker.isRelatedToPrecedingText,
      0,
      text,
      null,
      InlayProperties(
        false,
        false,
        false,
        false,
        false,
        false,
        null
      ),
      0,
      true,
      contributor.documentVersion,
      rangeMarker.isGreedyToLeft,
      rangeMarker.isGreedyToRight,
      false,
      null,
      null,
      rangeMarker.id,
      PROPERTIES,
      rangeMarker.startOffset,
      rangeMarker.endOffset
    )
    return model
  }

  /**
   * The when has no else branch, so a new Inlay.Placement constant stops compilation until it gets
   * a mapping here.
   */
  private fun toModel(placement: Inlay.Placement): InlayPlacement {
    return when (placement) {
      Inlay.Placement.INLINE -> InlayPlacement.INLINE
      Inlay.Placement.ABOVE_LINE -> InlayPlacement.ABOVE_LINE
      Inlay.Placement.BELOW_LINE -> InlayPlacement.BELOW_LINE
      Inlay.Placement.AFTER_LINE_END -> InlayPlacement.AFTER_LINE_END
    }
  }
}
