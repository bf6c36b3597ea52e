package com.jetbrains.rdserver.daemon.renderedDocs

import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.ex.FoldingListener
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendEditorMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler

/**
 * Hands an editor's custom fold regions (rendered docs) to its markup contributor, as the inlay binder does for inlays:
 * those there when bound, those added by each batch of folding, and their removal.
 */
class BackendFoldingModelBinder : BackendProtocolMarkupModelExtensionHandler {
  override fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor) {
    // Only editor contributors have a folding model; other contributors get nothing from this
    // handler.
    if (contributor !is BackendEditorMarkupModelContributor) return
    val foldingModel = contributor.editor.foldingModel as FoldingModelEx

    // Regions are added in batches, so the ones not sent yet are looked for when a batch ends.
    fun addNew() = contributor.addOrUpdateRangeMarkers(
      foldingModel.getRegionsOverlappingWith(0, contributor.document.textLength)
        .filter { it is CustomFoldRegion && contributor.getRangeMarkerId(it as RangeMarkerEx) == null })

    // Sends the regions present at bind time, since the listener only hears of later changes.
    addNew()
    foldingModel.addListener(object : FoldingListener {
      override fun beforeFoldRegionRemoved(region: FoldRegion) {
        // Runs before the region goes, while the contributor can still find its id.
        if (region is CustomFoldRegion) contributor.removeRangeMarkers(listOf(region))
      }

      // The id filter in addNew keeps regions already sent from being sent twice when batches end.
      override fun onFoldProcessingEnd() = addNew()
    }, lifetime.createNestedDisposable())
  }
}
