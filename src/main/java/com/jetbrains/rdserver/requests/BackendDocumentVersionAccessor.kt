/*
 * Reports the protocol version of a document for patch requests. It goes from the current client
 * session to its document host, then to that document's synchronizer, and reads the synchronizer's
 * version.
 */
package com.jetbrains.rdserver.requests

import com.intellij.ide.rpc.DocumentPatchVersion
import com.intellij.ide.rpc.DocumentPatchVersionAccessor
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdserver.document.BackendDocumentHost

class BackendDocumentVersionAccessor : DocumentPatchVersionAccessor {
  override fun getDocumentVersion(document: Document, project: Project): DocumentPatchVersion? {
    val session = ClientSessionsUtil.getCurrentSession(application)
    val documentHost = BackendDocumentHost.getInstanceIfExists(session) ?: return null
    val synchronizer = documentHost.tryGetSynchronizer(document) ?: return null
    // The result is null when any link in that chain is missing or the version is not an
    // RdDocumentVersion. Otherwise its value and hash are passed on.
    return when (val version = synchronizer.version ?: return null) {
      is RdDocumentVersion -> DocumentPatchVersion(version.value, version.hash)
      else -> null
    }
  }
}
