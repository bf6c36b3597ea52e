package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.HighlighterModel

/**
 * Turns a backend range marker into the model the client shows; the first creator that accepts a marker builds it.
 */
interface BackendRangeMarkerModelCreator {
  companion object {
    val EP_NAME: ExtensionPointName<BackendRangeMarkerModelCreator> = ExtensionPointName("com.intellij.rdserver.rangeMarkerModelCreator")
  }

  /**
   * Decides only which creator builds the model: the first creator returning true is the one whose
   * createModel is called.
   */
  fun accept(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): Boolean

  fun createModel(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): HighlighterModel?
}

/**
 * A creator for range highlighters only: other range markers are never accepted.
 */
interface BackendHighlighterModelCreator : BackendRangeMarkerModelCreator {
  /**
   * Only highlighters reach these overloads, because the RangeMarkerEx versions below test the
   * type first.
   */
  fun accept(highlighter: RangeHighlighterEx, contributor: BackendMarkupModelContributor): Boolean

  fun createModel(highlighter: RangeHighlighterEx, contributor: BackendMarkupModelContributor): HighlighterModel?

  override fun accept(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): Boolean =
    rangeMarker is RangeHighlighterEx && accept(rangeMarker, contributor)

  /**
   * A marker that is not a highlighter gives null here rather than a cast failure.
   */
  override fun createModel(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): HighlighterModel? =
    (rangeMarker as? RangeHighlighterEx)?.let { createModel(it, contributor) }
}
