/*
 * Reports saves and reloads of file-backed documents to every remote client session. Both listener
 * callbacks funnel into one helper. For each session, it looks up the synchronizer for the
 * document and attaches its patch-engine version when one exists, alongside the document's
 * modification stamp.
 */
package com.jetbrains.rdserver.document

import com.intellij.ide.vfs.rpcId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListenerBackgroundable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.rpc.topics.sendToClient
import com.intellij.platform.split.document.AFTER_DOCUMENT_SAVED
import com.intellij.platform.split.document.DocumentSaveEvent
import com.intellij.platform.split.document.DocumentVersionStamp
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer

internal class BackendDocumentSaveListener : FileDocumentManagerListenerBackgroundable {
  override fun afterDocumentSaved(document: Document) {
    // Documents with no backing file are skipped, since the event is keyed by the file's RPC id.
    val file = FileDocumentManager.getInstance().getFile(document) ?: return
    sendDocumentSavedEvent(file, document)
  }

  override fun fileContentReloaded(file: VirtualFile, document: Document) {
    sendDocumentSavedEvent(file, document)
  }

  private fun sendDocumentSavedEvent(file: VirtualFile, document: Document) {
    val application = getApplication()
    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) { session ->
      val version = BackendDocumentHost.getInstanceIfExists(session)
        ?.tryGetSynchronizer(document)
        ?.let { it as? PatchEngineDocumentSynchronizer }
        ?.version
      // The version stays null when the session has no document host, has no synchronizer for this
      // document, or has one that is not patch-engine based. The event is still sent in each of
      // these cases.
      AFTER_DOCUMENT_SAVED.sendToClient(DocumentSaveEvent(file.rpcId(), document.modificationStamp, version?.let { DocumentVersionStamp(it.value, it.hash) }))
    }
  }
}
