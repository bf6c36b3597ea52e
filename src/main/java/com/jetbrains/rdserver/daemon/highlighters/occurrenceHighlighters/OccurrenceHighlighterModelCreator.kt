/*
 * Turns editor range highlighters that carry hide flags into protocol occurrence-highlighter
 * models. accept admits only highlighters for which the highlight manager reports hide flags.
 * createModel reads the flags and the attributes key again and returns null if either is missing.
 * Otherwise it copies the layer, target area, greediness, stripe mark, id and offsets into the
 * model, stamped with the contributor's document version.
 */
package com.jetbrains.rdserver.daemon.highlighters.occurrenceHighlighters

import com.intellij.codeInsight.highlighting.HighlightManagerImpl
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.OccurrenceHighlighterModel
import com.jetbrains.rdserver.daemon.BackendHighlighterModelCreator
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.toModel

internal class OccurrenceHighlighterModelCreator : BackendHighlighterModelCreator {
  override fun accept(highlighter: RangeHighlighterEx, contributor: BackendMarkupModelContributor): Boolean =
    HighlightManagerImpl.getHideFlags(highlighter) != null

  override fun createModel(highlighter: RangeHighlighterEx, contributor: BackendMarkupModelContributor): HighlighterModel? {
    // Colors reach the model only through this key, since textAttributes is always sent as null,
    // so a highlighter without a key yields no model.
    val attributesKey: TextAttributesKey = highlighter.textAttributesKey ?: return null
    val hideFlags: Int = HighlightManagerImpl.getHideFlags(highlighter) ?: return null
    val properties: HighlighterProperties = BackendHighlighterRegistrationsHost.createDefaultProperties(attributesKey)

    return OccurrenceHighlighterModel(
      hideFlags = hideFlags,
      layer = highlighter.layer,
      isRangeHighlighter = highlighter.targetArea == HighlighterTargetArea.EXACT_RANGE,
      documentVersion = contributor.documentVersion,
      keepOnLeft = highlighter.isGreedyToLeft,
      keepOnRight = highlighter.isGreedyToRight,
      isThinErrorStripeMark = highlighter.isThinErrorStripeMark,
      textAttributes = null,
      textAttributesKey = attributesKey.toModel(),
      id = highlighter.id,
      properties = properties,
      start = highlighter.startOffset,
      end = highlighter.endOffset
    )
  }
}
