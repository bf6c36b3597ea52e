/*
 * Turns code vision entries stored on editor range markers into protocol highlighter models.
 * `accept` selects markers that carry an entry under `codeVisionEntryOnHighlighterKey`, and
 * `createModel` reads the same entry back to build a `CodeVisionHighlighterModel`. That model
 * pairs the converted entry with the marker's id, greediness, offsets and the contributor's
 * document version. Only the five known entry kinds are converted, and any other kind fails
 * instead of being sent.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.codeVisionEntryOnHighlighterKey
import com.intellij.codeInsight.codeVision.ui.model.CounterCodeVisionEntry
import com.intellij.codeInsight.codeVision.ui.model.RichTextCodeVisionEntry
import com.intellij.codeInsight.codeVision.ui.model.TextCodeVisionEntry
import com.intellij.codeInsight.codeVision.ui.model.ZeroWidthCodeVisionEntry
import com.intellij.codeInsight.codeVision.ui.model.ZombieCodeVisionEntry
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.jetbrains.rd.ide.model.CodeVisionEntryBase
import com.jetbrains.rd.ide.model.CodeVisionHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.CounterCodeVisionEntry as CodeVisionCounterEntry
import com.jetbrains.rd.ide.model.RichTextCodeVisionEntry as CodeVisionRichTextEntry
import com.jetbrains.rd.ide.model.TextCodeVisionEntry as CodeVisionTextEntry
import com.jetbrains.rd.ide.model.ZeroWidthCodeVisionEntry as CodeVisionZeroWidthEntry
import com.jetbrains.rd.ide.model.ZombieCodeVisionEntry as CodeVisionZombieEntry
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.ui.util.RichText
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendRangeMarkerModelCreator

class BackendCodeVisionInlayModelCreator : BackendRangeMarkerModelCreator {
  /**
   * Used as the gate for `createModel`: a marker is handled only while it holds a code vision
   * entry.
   */
  override fun accept(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor) =
    rangeMarker.getUserData(codeVisionEntryOnHighlighterKey) != null

  override fun createModel(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): HighlighterModel {
    // The `!!` depends on `accept` having returned true for this marker; if the entry were cleared
    // in between, this throws NullPointerException.
    val entry = rangeMarker.getUserData(codeVisionEntryOnHighlighterKey)!!

    return CodeVisionHighlighterModel(
      entry.toModel(),
      0,
      true,
      contributor.documentVersion,
      rangeMarker.isGreedyToLeft,
      rangeMarker.isGreedyToRight,
      false,
      null,
      null,
      rangeMarker.id,
      properties,
      rangeMarker.startOffset,
      rangeMarker.endOffset
    )
  }

  /**
   * Created once per creator instance and shared by every model it returns; initialized during
   * construction, so it is ready before `createModel` can run.
   */
  private val properties = BackendHighlighterRegistrationsHost.createDefaultProperties("IJ.CODE_VISION")

  private fun CodeVisionEntry.toModel(): CodeVisionEntryBase {
    // Converted once before branching; stays null when the entry has no icon, and every branch
    // passes it through unchanged.
    val icon = icon?.toModel()
    // Branches are tried top to bottom, so if one entry class extends another, the earlier branch
    // wins. Each protocol entry gets an empty list as its last argument.
    return when (this) {
      is RichTextCodeVisionEntry -> CodeVisionRichTextEntry(
        RichText.toRichText(text).toRichTextModel(),
        providerId, icon, longPresentation, tooltip, emptyList()
      )
      is CounterCodeVisionEntry -> CodeVisionCounterEntry(count, text, providerId, icon, longPresentation, tooltip, emptyList())
      is TextCodeVisionEntry -> CodeVisionTextEntry(text, providerId, icon, longPresentation, tooltip, emptyList())
      is ZombieCodeVisionEntry -> CodeVisionZombieEntry(count, text, providerId, icon, longPresentation, tooltip, emptyList())
      is ZeroWidthCodeVisionEntry -> CodeVisionZeroWidthEntry(providerId, icon, longPresentation, tooltip, emptyList())

      else -> error("'${javaClass.name}' code vision entry isn't supposed to be sent to thin client.")
    }
  }
}
