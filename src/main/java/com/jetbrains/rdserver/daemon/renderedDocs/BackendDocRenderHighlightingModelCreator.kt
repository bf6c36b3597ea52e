/*
 * Builds the protocol model for the range highlighter that backs a rendered doc comment. accept
 * takes only RangeHighlighterEx instances that DocRenderItemManager reports as rendered-doc
 * highlighters. createModel then copies the highlighter's layer, greediness, error-stripe
 * settings, gutter icon and offsets into a DocRenderHighlighterModel. That model carries the
 * highlighter's own id, the id the fold-region model points to.
 */
package com.jetbrains.rdserver.daemon.renderedDocs

import com.intellij.codeInsight.documentation.render.DocRenderItemManager
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.DocRenderHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendRangeMarkerModelCreator
import com.jetbrains.rdserver.daemon.highlighters.gutterMarks.toModel
import com.jetbrains.rdserver.daemon.toModel

class BackendDocRenderHighlightingModelCreator : BackendRangeMarkerModelCreator {

  override fun accept(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): Boolean {
    if (rangeMarker !is RangeHighlighterEx) return false
    return DocRenderItemManager.getInstance().isRenderedDocHighlighter(rangeMarker)
  }

  override fun createModel(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): HighlighterModel {
    val highlighter = rangeMarker as RangeHighlighterEx
    val gutterIconRenderer = highlighter.gutterIconRenderer?.toModel(contributor.appSession)
    // Encoded as a boolean: true for EXACT_RANGE and false for LINES_IN_RANGE.
    val targetAreaKind = highlighter.targetArea == HighlighterTargetArea.EXACT_RANGE
    // The cast throws if the contributor's document version is not an AbstractDocumentVersion,
    // just as in the fold-region creator.
    val documentVersion = contributor.documentVersion as AbstractDocumentVersion
    val isGreedyToLeft = highlighter.isGreedyToLeft
    val isGreedyToRight = highlighter.isGreedyToRight
    val thinErrorStripeMark = highlighter.isThinErrorStripeMark
    // Null when the highlighter has no attributes key; the stripe mark is then described by
    // neither key nor color.
    val errorStripeMarkTextAttributesKey = highlighter.textAttributesKey?.toModel()
    // No explicit stripe color is sent (errorStripeMarkColor is null), and the highlighter's id is
    // reused so the fold model's highlighterId matches it.
    return DocRenderHighlighterModel(
      gutterIconRendered = gutterIconRenderer,
      layer = highlighter.layer,
      targetAreaKind = targetAreaKind,
      documentVersion = documentVersion,
      isGreedyToLeft = isGreedyToLeft,
      isGreedyToRight = isGreedyToRight,
      thinErrorStripeMark = thinErrorStripeMark,
      errorStripeMarkColor = null,
      errorStripeMarkTextAttributesKey = errorStripeMarkTextAttributesKey,
      id = highlighter.id,
      highlighterProperties = PROPERTIES,
      startOffset = highlighter.startOffset,
      endOffset = highlighter.endOffset,
    )
  }
}
