/*
 * Defines an application-level message bus topic that tells subscribers when a backend document is
 * bound to a client session or is being unbound from it. Implementers must handle binding, while
 * unbinding has an empty default.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Notifies when backend document is bound to a client or unbound from a client
 */
fun interface BackendDocumentHostListener {
  companion object {
    @Topic.AppLevel
    val TOPIC: Topic<BackendDocumentHostListener> = Topic(
      BackendDocumentHostListener::class.java, Topic.BroadcastDirection.NONE, true
    )
  }

  fun documentBound(lifetime: Lifetime, session: ClientAppSession, documentId: RdDocumentId, model: RdDocumentModel, document: Document)

  fun documentIsBeingUnbound(session: ClientAppSession, documentId: RdDocumentId, document: Document) {
    // NOP
  }
}
