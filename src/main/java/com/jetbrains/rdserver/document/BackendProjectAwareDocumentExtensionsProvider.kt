/*
 * Extension point that lets plugins contribute project-specific extensions for a document shown to
 * a client session. The companion collects the contributions of every registered provider into one
 * flat list.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.DocumentExtension

interface BackendProjectAwareDocumentExtensionsProvider {
  fun getExtensions(session: ClientAppSession, project: Project, document: Document): List<DocumentExtension>

  companion object {
    val EP_NAME: ExtensionPointName<BackendProjectAwareDocumentExtensionsProvider> = ExtensionPointName("com.intellij.rdserver.projectAwareDocumentExtensionsProvider")

    fun getAllExtensions(session: ClientAppSession, project: Project?, document: Document): List<DocumentExtension> {
      // Without a project, no provider is consulted and the result is empty.
      project ?: return listOf()
      return EP_NAME.extensionList.flatMap { it.getExtensions(session, project, document) }
    }
  }
}
