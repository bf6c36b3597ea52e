/*
 * Handles a client's save-all request by writing unsaved documents to disk and then flushing
 * pending file system updates. This happens only when the save-on-frame-deactivation setting is on
 * and no modal dialog is showing. Otherwise the request does nothing.
 */
package com.jetbrains.rdserver.document

import com.intellij.ide.GeneralSettings
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.openapi.vfs.newvfs.ManagingFS
import com.jetbrains.rd.ide.model.RdSaveAllRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rdserver.requests.BackendRdRequestProcessor
import com.jetbrains.rdserver.requests.RequestExecutionContext

/** Saving and syncing with the disk wait while a modal dialog is up. */
private fun canSyncOrSave(): Boolean = ModalityState.current() == ModalityState.nonModal()

class BackendSaveAllRequestProcessor : BackendRdRequestProcessor<RdSaveAllRequest> {
  override val description: String
    get() = "save files"

  override suspend fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: RdSaveAllRequest) {
    val generalSettings = GeneralSettings.getInstance()
    if (generalSettings.isSaveOnFrameDeactivation && canSyncOrSave()) {
      // Documents are saved inside a write-intent read action. The file system flush then runs
      // after that action has finished.
      writeIntentReadAction {
        (FileDocumentManager.getInstance() as FileDocumentManagerImpl).saveAllDocuments(false)
      }
      ManagingFS.getInstance().flushPendingUpdates()
    }
  }
}
