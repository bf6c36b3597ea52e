/*
 * Serves frontend requests on the documents model for a document's text and an editor's carets,
 * each tagged with the version it was taken at. Text requests run without a fixed dispatcher, and
 * text is read inside a read action. Caret requests run on the EDT under a write-intent read
 * action. The combined editor-state request reads the text first, then the carets. Both helpers
 * look up a synchronizer from the session's host and throw when there is none, so the request
 * fails rather than returning empty data.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.jetbrains.rd.ide.editor.createModelCaretState
import com.jetbrains.rd.ide.model.DocumentsOperationModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.VersionedCarets
import com.jetbrains.rd.ide.model.VersionedEditorState
import com.jetbrains.rd.ide.model.VersionedText
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.document.BackendDocumentHost

import kotlinx.coroutines.Dispatchers

class BackendEditorServicingListener : RootExtListener<DocumentsOperationModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: DocumentsOperationModel) {
    // No dispatcher is given here, so getVersionedText takes its own read action instead of
    // relying on the EDT.
    model.getDocumentText.setSuspendPreserveClientId { _, rdDocumentId ->
      getVersionedText(session, rdDocumentId)
    }

    model.getEditorCaretState.setSuspendPreserveClientId(Dispatchers.EDT) { _, textControlId ->
      writeIntentReadAction {
        getVersionedCarets(session, textControlId)
      }
    }

    model.getEditorState.setSuspendPreserveClientId(Dispatchers.EDT) { _, textControlId ->
      val versionedText = getVersionedText(session, textControlId.documentId)
      // Text and carets are read in separate actions, and each result carries its own version, so
      // the frontend can match each part on its own.
      val versionedCarets = writeIntentReadAction { getVersionedCarets(session, textControlId) }
      VersionedEditorState(versionedText, versionedCarets)
    }
  }

  private suspend fun getVersionedText(session: ClientAppSession, documentId: RdDocumentId): VersionedText {
    // When the host has no synchronizer for this id, error() throws IllegalStateException and the
    // request fails.
    val synchronizer = BackendDocumentHost.getInstance(session).tryGetSynchronizer(documentId)
                       ?: error("There is no document for id=$documentId")

    return readAction {
      VersionedText(
        synchronizer.document.text,
        synchronizer.version as RdDocumentVersion
      )
    }.also {
      // The logger category is the class name plus '#' and the session name, so tracing can be
      // enabled per client; the cast assumes the session is a ClientSession.
      Logger.getInstance(BackendEditorServicingListener::class.java.name + "#" + (session as ClientSession).name).trace {
        "getDocumentText called for $documentId. Text:'$it"
      }
    }
  }

  private fun getVersionedCarets(session: ClientAppSession, textControlId: TextControlId): VersionedCarets {
    val editorSynchronizer = BackendEditorHost.getInstance(session).tryGetSynchronizer(textControlId)
                             ?: error("There is no synchronizer for $textControlId")

    // The caret state is tagged with the document synchronizer's version, while the outer
    // VersionedCarets carries the editor synchronizer's own version.
    val versionedCarets = VersionedCarets(createModelCaretState(editorSynchronizer.editor.caretModel, editorSynchronizer.documentSynchronizerVersion), editorSynchronizer.version)

    Logger.getInstance(BackendEditorServicingListener::class.java.name + "#" + (session as ClientSession).name).trace {
      "getDocumentText called for $textControlId. Caret state:'$versionedCarets'"
    }

    return versionedCarets
  }
}
