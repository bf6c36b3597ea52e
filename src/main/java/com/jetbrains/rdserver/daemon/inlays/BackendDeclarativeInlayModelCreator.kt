/*
 * Builds transport models for editor inlays whose renderer is a DeclarativeInlayRendererBase.
 * accept filters the markers and createModel then converts them, so createModel must only run
 * after accept returned true for the same marker. createModel serializes each inlay data entry
 * into a byte array with RdInlayDataExternalizer. It packs those arrays with the marker's id,
 * offsets and greediness, the contributor's document version and the shared PROPERTIES.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.codeInsight.hints.declarative.impl.RdInlayDataExternalizer
import com.intellij.codeInsight.hints.declarative.impl.inlayRenderer.DeclarativeInlayRendererBase
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.util.io.IOUtil
import com.jetbrains.rd.ide.model.DeclarativeHintDataModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.MultipleDeclarativeHintsInlayModel
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendRangeMarkerModelCreator

class BackendDeclarativeInlayModelCreator : BackendRangeMarkerModelCreator {
  override fun accept(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): Boolean {
    val inlay = rangeMarker as? Inlay<*> ?: return false
    return inlay.renderer is DeclarativeInlayRendererBase<*>
  }

  override fun createModel(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): HighlighterModel? {
    // These casts are unchecked, so a marker that accept rejected throws ClassCastException here
    // instead of yielding null.
    rangeMarker as Inlay<*>
    val renderer = rangeMarker.renderer as DeclarativeInlayRendererBase<*>

    val inlayData = renderer.toInlayData(false);
    // Each InlayData becomes one DeclarativeHintDataModel in the same order, and an empty list
    // gives an empty array.
    val inlayDataModel: Array<DeclarativeHintDataModel> = inlayData.map {
      DeclarativeHintDataModel(
        IOUtil.toBytes(it,
                       RdInlayDataExternalizer.INSTANCE))
    }.toTypedArray();

    val model = MultipleDeclarativeHintsInlayModel(
      inlayDataModel,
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
}
