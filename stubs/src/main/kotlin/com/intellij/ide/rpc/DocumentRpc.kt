// Stand-in for the IDE platform: what the backend tells the frontend about components and document versions.
package com.intellij.ide.rpc

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import fleet.util.UID
import javax.swing.JComponent

/** A component sent to the frontend, alive until [disposable] is disposed. */
data class ComponentWithDisposable(val component: JComponent, val disposable: Disposable)

/** The version of a document that a patch applies to. */
data class DocumentPatchVersion(val value: Int, val hash: Long)

/** Tells which version of a document the current client holds (an extension the plugin provides). */
interface DocumentPatchVersionAccessor {
  fun getDocumentVersion(document: Document, project: Project): DocumentPatchVersion?

  companion object {
    val EP_NAME: ExtensionPointName<DocumentPatchVersionAccessor> =
      ExtensionPointName("com.intellij.documentPatchVersionAccessor", DocumentPatchVersionAccessor::class.java)
  }
}

/** A document a frontend created, by the id the frontend gave it. */
data class FrontendDocumentId(val uid: UID)

/** Shares with the current client a document that its frontend created (an extension the plugin provides). */
interface BackendDocumentBinder {
  fun bindDocument(frontendDocumentId: FrontendDocumentId, baseDocument: Document, project: Project?)

  companion object {
    val EP_NAME: ExtensionPointName<BackendDocumentBinder> =
      ExtensionPointName("com.intellij.backendDocumentBinder", BackendDocumentBinder::class.java)
  }
}
