// Stand-in for the IDE platform: the event that tells frontends a document was saved or reloaded.
package com.intellij.platform.split.document

import com.intellij.ide.vfs.VirtualFileId
import com.intellij.platform.rpc.topics.ApplicationRemoteTopic

/** The version of a shared document: its number and the hash of its text. */
data class DocumentVersionStamp(val value: Int, val hash: Long)

/** The document of [fileId] matches the file again, at [modificationStamp]; [version] is the client's copy's, when shared. */
data class DocumentSaveEvent(val fileId: VirtualFileId, val modificationStamp: Long, val version: DocumentVersionStamp?)

val AFTER_DOCUMENT_SAVED: ApplicationRemoteTopic<DocumentSaveEvent> = ApplicationRemoteTopic("split.document.afterSaved")
