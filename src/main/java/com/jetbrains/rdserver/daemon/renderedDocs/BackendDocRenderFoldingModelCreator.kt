/*
 * Builds the protocol model for a fold region that shows a rendered doc comment. accept claims
 * only custom fold regions whose renderer is a DocRenderer. createModel casts without checks and
 * so relies on accept having passed. It sends the item's rendered text and links the fold to the
 * item's highlighter by id. That highlighter is expected to be in the contributor's storage
 * already. If it is absent, an error is logged but the model is still built.
 */
package com.jetbrains.rdserver.daemon.renderedDocs

import com.intellij.codeInsight.documentation.render.DocRenderer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.DocRenderFoldingModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendRangeMarkerModelCreator
import com.jetbrains.rdserver.daemon.highlighters.gutterMarks.toModel

class BackendDocRenderFoldingModelCreator : BackendRangeMarkerModelCreator {

  override fun accept(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): Boolean {
    if (rangeMarker !is CustomFoldRegion) return false
    // The safe cast turns fold regions with any other renderer into a rejection.
    val renderer = rangeMarker.renderer as? DocRenderer ?: return false
    return true
  }

  override fun createModel(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): HighlighterModel {
    val foldRegion = rangeMarker as CustomFoldRegion
    val renderer = foldRegion.renderer as DocRenderer
    // the doc highlighter is expected to be registered in the storage before its fold region
    val storage = contributor.storage
    val textHighlighter = renderer.item.highlighter as RangeMarkerEx
    // A missing highlighter only logs, so the returned model can name a highlighter id that
    // storage does not hold.
    if (!storage.contains(textHighlighter)) {
      val logger = Logger.getInstance(BackendDocRenderFoldingModelCreator::class.java)
      logger.error("highlighter should already be registered for ${foldRegion} in ${renderer.item.editor}")
    }

    val textToRender = renderer.item.textToRender
    val rangeHighlighter = renderer.item.highlighter as RangeHighlighterEx
    // The fold model refers to its doc highlighter only by this id, which is the id the
    // highlighter's own model carries.
    val rangeMarkerId = rangeHighlighter.id
    val gutterIcon = foldRegion.gutterIconRenderer?.toModel(contributor.appSession)
    // Rendered-doc folds are always sent collapsed, with no containing or owning region,
    // targetAreaKind 0, the shared PROPERTIES and the fold's current start and end offsets.
    return DocRenderFoldingModel(
      renderedText = textToRender,
      highlighterId = rangeMarkerId,
      gutterIconRenderer = gutterIcon,
      targetAreaKind = 0,
      mirrorsLineMarkers = true,
      documentVersion = contributor.documentVersion as AbstractDocumentVersion,
      isGreedyToLeft = foldRegion.isGreedyToLeft,
      isGreedyToRight = foldRegion.isGreedyToRight,
      isExpanded = false,
      containingRegionId = null,
      belongsToRegionId = null,
      id = rangeMarker.id,
      highlighterProperties = PROPERTIES,
      startOffset = foldRegion.startOffset,
      endOffset = foldRegion.endOffset,
    )
  }
}
