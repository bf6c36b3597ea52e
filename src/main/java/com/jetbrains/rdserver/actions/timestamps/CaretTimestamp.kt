/*
 * Timestamps a caret by combining two parts: an OffsetTimestamp for the caret position and a
 * RangeMarkerTimestamp for its selection. The caret model is assembled from those two parts'
 * models. The create function builds both parts from the document's synchronizer. The upgrade
 * method re-validates both parts against the actual set and rebuilds the caret from the upgraded
 * parts.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.CaretTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.TimestampUpgradeResult
import com.jetbrains.rdserver.actions.UpgradableTimestamp
import com.jetbrains.rdserver.document.BackendDocumentHost

class CaretTimestamp(
  private val offsetTimestamp: OffsetTimestamp,
  private val rangeMarkerTimestamp: RangeMarkerTimestamp,
) : UpgradableTimestamp<CaretTimestampModel>(
  NAME,
  CaretTimestampModel(
    rangeMarkerModel = rangeMarkerTimestamp.model,
    offsetModel = offsetTimestamp.model,
  )
) {

  /**
   * The offset is upgraded first. If that fails, its result is returned as is and the range is
   * never tried. A full success returns a new CaretTimestamp and leaves this one unchanged.
   */
  override fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult {
    val offsetUpgradeResult = offsetTimestamp.upgrade(actualSet)
    if (offsetUpgradeResult !is TimestampUpgradeResult.Success) return offsetUpgradeResult
    // The cast relies on a successful offset upgrade yielding an OffsetTimestamp. The same holds
    // for the range cast below.
    val upgradedOffset = offsetUpgradeResult.timestamp as OffsetTimestamp
    val rangeUpgradeResult = rangeMarkerTimestamp.upgrade(actualSet)
    if (rangeUpgradeResult !is TimestampUpgradeResult.Success) return rangeUpgradeResult
    val upgradedRange = rangeUpgradeResult.timestamp as RangeMarkerTimestamp
    return TimestampUpgradeResult.Success(
      CaretTimestamp(upgradedOffset, upgradedRange)
    )
  }

  companion object {
    val NAME = ActionTimestampKey<CaretTimestamp, CaretTimestampModel>(
      "CARET_MODEL"
    )

    /**
     * Returns null when the backend has no synchronizer for the caret's document in this app
     * session.
     */
    fun create(session: ClientProjectSession, caret: Caret): CaretTimestamp? {
      val documentSync = BackendDocumentHost.getInstance(session.appSession)
        .tryGetSynchronizer(caret.editor.document)
        ?: return null

      val offsetTimestamp = OffsetTimestamp.create(documentSync, caret.offset)
      // The selection becomes a TextRange from selectionStart to selectionEnd. For example, a
      // selection over 10..15 gives TextRange(10, 15).
      val rangeMarkerTimestamp = RangeMarkerTimestamp.create(documentSync, TextRange(caret.selectionStart, caret.selectionEnd))
      return CaretTimestamp(offsetTimestamp, rangeMarkerTimestamp)
    }
  }
}
