/*
 * Binds a frontend document id to a backend document by registering, with the current client
 * session's document host, a frontend id extension plus every extension the project-aware provider
 * returns for that session, project and document.
 */
package com.jetbrains.rdserver.document

import com.intellij.ide.rpc.BackendDocumentBinder
import com.intellij.ide.rpc.FrontendDocumentId
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.FrontendDocumentIdDocumentExtension

internal class BackendDocumentBinderImpl : BackendDocumentBinder {
  override fun bindDocument(frontendDocumentId: FrontendDocumentId, baseDocument: Document, project: Project?) {
    val frontendDocumentIdExtension = FrontendDocumentIdDocumentExtension(frontendDocumentId.uid.id)
    val session = ClientSessionsUtil.getCurrentSession(application)
    // The project may be null and is passed through to the provider unchanged.
    val extensions = BackendProjectAwareDocumentExtensionsProvider.getAllExtensions(session, project, baseDocument)
    // The frontend id extension comes first in the list, ahead of the provider's extensions.
    BackendDocumentHost.getInstance(session).bindDocument(baseDocument, listOf(frontendDocumentIdExtension) + extensions)
  }
}
