/*
 * Mirrors fold regions from a source editor into a target editor. On construction it subscribes to
 * the source folding model for the lifetime and copies all existing regions in one batch. Later
 * state changes and removals are collected while the source processes folding and applied in one
 * batch when processing ends. `map` links each source region to its copy.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.FoldingListener
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.util.lifetime.Lifetime

internal class EditorFoldingSynchronizer(
  from: EditorEx,
  val to: EditorEx,
  lifetime: Lifetime
) : FoldingListener {
  /**
   * Only regions whose copy was actually created are stored here.
   */
  private val map = mutableMapOf<FoldRegion, FoldRegion>()

  private val toAddOrUpdate = mutableSetOf<FoldRegion>()
  private val toRemove = mutableSetOf<FoldRegion>()

  init {
    from.foldingModel.addListener(this, lifetime.createNestedDisposable())
    // The range 0 to `textLength` covers the whole document.
    val existingFoldings = from.foldingModel.getRegionsOverlappingWith(0, from.document.textLength)
    to.foldingModel.runBatchFoldingOperation {
      existingFoldings.forEach(::add)
    }
  }

  override fun onFoldRegionStateChange(region: FoldRegion) {
    toAddOrUpdate += region
  }

  /**
   * Dropping the region from `toAddOrUpdate` keeps a region that changed and was then removed in
   * the same pass from being recreated.
   */
  override fun beforeFoldRegionRemoved(region: FoldRegion) {
    toAddOrUpdate -= region
    toRemove += region
  }
  
  override fun onFoldProcessingEnd() {
    to.foldingModel.runBatchFoldingOperation {
      try {
        // Removals run before additions, so freed ranges are available when new copies are
        // created.
        toRemove.forEach(::remove)
        toAddOrUpdate.forEach(::addOrUpdate)
      } finally {
        toRemove.clear()
        toAddOrUpdate.clear()
      }
    }
  }

  private fun add(region: FoldRegion) {
    // When the target refuses the region and returns null, nothing is mapped; the next state
    // change then retries through `addOrUpdate`.
    val copy = to.foldingModel.addFoldRegion(region.startOffset, region.endOffset, region.placeholderText) ?: return
    copy.isExpanded = region.isExpanded
    map[region] = copy
  }
  
  private fun update(copied: FoldRegion, region: FoldRegion)  {
    copied.isExpanded = region.isExpanded
    copied.placeholderText = region.placeholderText
  }
  
  private fun addOrUpdate(region: FoldRegion) {    
    val copied = map[region]
    if (copied == null) {
      add(region)
    } else {
      update(copied, region)
    }
  }
  
  private fun remove(region: FoldRegion) {
    // Only mapped regions have a copy to dispose; unknown regions are ignored.
    map.remove(region)?.dispose()
  }
}
