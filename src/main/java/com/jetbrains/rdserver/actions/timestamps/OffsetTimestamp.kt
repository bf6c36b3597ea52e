/*
 * Keeps a document offset tied to the document version it was taken at, so a later action can move
 * it onto the current text. create stamps an offset with the synchronizer's current id and
 * version. upgrade finds the synchronizer for the stored document id in the current client session
 * and shifts the offset across the changes made since the stored version. It then builds a fresh
 * timestamp at the current version.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.application
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.DocumentTimestampModel
import com.jetbrains.rd.ide.model.OffsetTimestampModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.TimestampUpgradeResult
import com.jetbrains.rdserver.actions.UpgradableTimestamp
import com.jetbrains.rdserver.document.BackendDocumentHost

/**
 * A class that holds the caret information, but supports it in the document changing patterns.
 * The class is responsible to recover an offset.
 */
class OffsetTimestamp(
  offset: Int,
  isStickingToRight: Boolean,
  documentTimestampModel: DocumentTimestampModel,
) : UpgradableTimestamp<OffsetTimestampModel>(
  NAME,
  OffsetTimestampModel(offset, isStickingToRight, documentTimestampModel),
) {
  companion object {
    val NAME = ActionTimestampKey<OffsetTimestamp, OffsetTimestampModel>("DOCUMENT_OFFSET")

    /**
     * The synchronizer's version is cast to RdDocumentVersion, so a synchronizer holding another
     * version type throws a ClassCastException here.
     */
    fun create(
      documentSynchronizer: DocumentSynchronizer,
      offset: Int,
      isStickingToRight: Boolean = false,
    ): OffsetTimestamp {
      val id = documentSynchronizer.documentId
      val version = documentSynchronizer.version as RdDocumentVersion
      val documentTimestamp = DocumentTimestampModel(id, version)
      return OffsetTimestamp(offset, isStickingToRight, documentTimestamp)
    }

    val LOG = logger<OffsetTimestamp>()
  }

  override fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult {
    val documentTimestampModel = model.document
    val documentId = documentTimestampModel.documentId
    val documentHost = BackendDocumentHost.getInstance(ClientSessionsUtil.getCurrentSession(application))
    val synchronizer = documentHost.tryGetSynchronizer(documentId)
                       ?: return TimestampUpgradeResult.Failure("No Document Synchronizer")

    // The stored version gives the shifter the starting point for the shift. The sticking flag is
    // passed through and is also kept on the new timestamp.
    val shifter = synchronizer.createRangeShifter()
    val repairedOffset = shifter.shiftOnePoint(documentTimestampModel.version as AbstractDocumentVersion, model.offset,
                                               model.isStickingToRight)

    // -1 marks an offset that cannot be mapped. This asks for a retry, unlike a missing
    // synchronizer, which fails outright.
    if (repairedOffset == -1) {
      return TimestampUpgradeResult.RetryRequest("The offset was changed beyond recovering")
    }
    // Building through create stamps the repaired offset with the synchronizer's current version,
    // so a later upgrade shifts only from this point.
    val result = create(synchronizer, repairedOffset, model.isStickingToRight)

    return TimestampUpgradeResult.Success(result)
  }

}
