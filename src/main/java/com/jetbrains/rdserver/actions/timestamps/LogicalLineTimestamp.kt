/*
 * Tracks a logical line number together with the range-marker timestamp it was derived from,
 * registered under the name of the gutter's logical-line-at-cursor key. Upgrading first upgrades
 * the inner range timestamp. It then looks up the document for the stored document id through the
 * current client session's document host and recomputes the line from the upgraded range's start
 * offset. The set being upgraded must hold a project timestamp.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.util.application
import com.jetbrains.rd.ide.model.DocumentTimestampModel
import com.jetbrains.rd.ide.model.LogicalLineTimestampModel
import com.jetbrains.rdserver.toTextRange
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.TimestampUpgradeResult
import com.jetbrains.rdserver.actions.UpgradableTimestamp
import com.jetbrains.rdserver.document.BackendDocumentHost

class LogicalLineTimestamp(
  private val lineNumber: Int,
  private val rangeMarkerTimestamp: RangeMarkerTimestamp,
) : UpgradableTimestamp<LogicalLineTimestampModel>(KEY, LogicalLineTimestampModel(lineNumber, rangeMarkerTimestamp.model)) {
  companion object {
    private val NAME = EditorGutterComponentEx.LOGICAL_LINE_AT_CURSOR.name
    val KEY = ActionTimestampKey<LogicalLineTimestamp, LogicalLineTimestampModel>(NAME)
  }

  override val data: Int get() {
    return lineNumber
  }

  /**
   * Any result other than Success from the range upgrade is returned unchanged, so the line is
   * recomputed only from a range that upgraded successfully.
   */
  override fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult {
    val upgradeResult = rangeMarkerTimestamp.upgrade(actualSet)
    if (upgradeResult !is TimestampUpgradeResult.Success) {
      return upgradeResult
    }
    val upgradedRange = upgradeResult.timestamp as RangeMarkerTimestamp
    val documentTimestampModel: DocumentTimestampModel = model.rangeMarkerTimestampModel.document

    val documentId = documentTimestampModel.documentId
    // The project value is only checked for presence; the upgrade fails when the set has no
    // project timestamp.
    val project = actualSet.getTimestamp(ProjectTimestamp.NAME)?.data
                  ?: return TimestampUpgradeResult.Failure("No Project")
    val documentHost = BackendDocumentHost.getInstance(ClientSessionsUtil.getCurrentSession(application))
    val synchronizer = documentHost.tryGetSynchronizer(documentId)
                       ?: return TimestampUpgradeResult.Failure("No Document Synchronizer")
    val document = synchronizer.document
    val range = upgradedRange.model.range.toTextRange()
    // Both ends must fit the current text. For example, with textLength 100 the range 40..100
    // passes and the line is taken from offset 40, while 40..101 fails.
    if (range.startOffset >= 0 && range.endOffset <= document.textLength) {
      val line = document.getLineNumber(range.startOffset)
      return TimestampUpgradeResult.Success(LogicalLineTimestamp(line, upgradedRange))
    }
    return TimestampUpgradeResult.Failure("range timestamp is out of document bounds")
  }
}
