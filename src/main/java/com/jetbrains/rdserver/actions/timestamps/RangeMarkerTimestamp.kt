/*
 * Records a text range in a document at a known document version, so the range can be moved
 * forward before an action runs later. create reads the document id and version from a
 * synchronizer. upgrade needs a project timestamp in the given set and a synchronizer for the same
 * document in the current client session. It shifts the stored range from the stored version and
 * wraps the result in a new timestamp built through create.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.TextRange
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.model.DocumentTimestampModel
import com.jetbrains.rd.ide.model.RangeMarkerTimestampModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.TimestampUpgradeResult
import com.jetbrains.rdserver.actions.UpgradableTimestamp
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.toRdTextRange
import com.jetbrains.rdserver.toTextRange

class RangeMarkerTimestamp(range: TextRange, allowInnerModifications: Boolean,
                                    documentTimestampModel: DocumentTimestampModel
) : UpgradableTimestamp<RangeMarkerTimestampModel>(NAME,
                                                   RangeMarkerTimestampModel(range.toRdTextRange(),
                                                                             allowInnerModifications,
                                                                             documentTimestampModel)) {

  companion object {
    val NAME = ActionTimestampKey<RangeMarkerTimestamp, RangeMarkerTimestampModel>("DOCUMENT_RANGE")

    val LOG = Logger.getInstance(RangeMarkerTimestamp::class.java)

    /**
     * allowInnerModifications defaults to true. The cast expects the synchronizer's version to be
     * an RdDocumentVersion.
     */
    fun create(documentSynchronizer : DocumentSynchronizer, range: TextRange, allowInnerModifications: Boolean = true) : RangeMarkerTimestamp {
      return RangeMarkerTimestamp(range, allowInnerModifications, DocumentTimestampModel(documentSynchronizer.documentId, documentSynchronizer.version as RdDocumentVersion))
    }
  }

  /**
   * There are three outcomes. A missing project timestamp or synchronizer gives Failure. A range
   * the shifter cannot map gives RetryRequest. Otherwise the result is Success with a new
   * timestamp.
   */
  override fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult {
    val documentId = model.document.documentId

    val project = actualSet.getTimestamp(ProjectTimestamp.NAME)?.data ?: return TimestampUpgradeResult.Failure("No Project")
    val synchronizer = BackendDocumentHost.getInstance(ClientSessionsUtil.getCurrentSession(getApplication())).tryGetSynchronizer(documentId) ?: return TimestampUpgradeResult.Failure("No Document Synchronizer")

    val shifter = synchronizer.createRangeShifter()

    // The shift starts from the version recorded in the model, not from the current one. A null
    // result means the edits since then cannot be mapped onto the range.
    val repairedRange = shifter.shiftRange(model.document.version, model.range.toTextRange(), model.allowInnerModifications, false, false) ?: return TimestampUpgradeResult.RetryRequest("Range was changed beyond recovering")

    // create reads the synchronizer's version again and stores it with the shifted range. A later
    // upgrade of this new timestamp therefore shifts from that version.
    return TimestampUpgradeResult.Success(create(synchronizer, repairedRange, model.allowInnerModifications))
  }
}
