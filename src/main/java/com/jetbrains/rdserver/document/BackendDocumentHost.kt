package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.application
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.DocumentExtension
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdFileIdInMem
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.vfs.createDocumentIdFromFile
import com.jetbrains.rdserver.vfs.fromModel
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private val LOG = logger<BackendDocumentHost>()

/**
 * The documents one client shares with the host. Each entry of the client's documents model, added
 * by the host ([bindDocument]) or by the client (a file it opens), gets a synchronizer that keeps the
 * two copies in step through the client's patch engine, until the entry is removed.
 */
class BackendDocumentHost(private val session: ClientAppSession) : LifetimedService() {
  companion object {
    fun getInstance(session: ClientAppSession): BackendDocumentHost = getInstanceIfExists(session) ?: error("Can't find service for $session")

    /** Null for sessions with no client documents (the local one). */
    fun getInstanceIfExists(session: ClientAppSession): BackendDocumentHost? = session.getService(BackendDocumentHost::class.java)
  }

  // addUnique keeps each pair only for the lifetime of its model entry, so both maps lose it when
  // the entry goes.
  private val synchronizers = ConcurrentHashMap<RdDocumentId, DocumentSynchronizer>()
  private val documentIds = ConcurrentHashMap<Document, RdDocumentId>()
  /** Documents the host is binding, for the model's view to pick up instead of looking them up. */
  private val bindingDocuments = ConcurrentHashMap<RdDocumentId, Document>()

  init {
    // view calls bind for each entry already in the model and each added later, with a lifetime
    // that ends when the entry is removed or the service ends.
    session.protocol.documentsOperationModel.documents.view(serviceLifetime) { lifetime, documentId, model ->
      bind(lifetime, documentId, model)
    }
  }

  private fun bind(lifetime: Lifetime, documentId: RdDocumentId, model: RdDocumentModel) {
    // A client opens documents of files it can see; the file id resolves only for those.
    val document = bindingDocuments.remove(documentId)
                   ?: (documentId as? RdDocumentIdWithFileId)?.fileId?.fromModel(session)?.let { FileDocumentManager.getInstance().getDocument(it) }
    // The entry then stays in the model with no synchronizer, so getDocument throws for its id.
    if (document == null) {
      LOG.warn("No document for $documentId of ${session.clientId}")
      return
    }
    val synchronizer = PatchEngineDocumentSynchronizer(lifetime, session, session.getEngine(), document, documentId, model, null)
    synchronizers.addUnique(lifetime, documentId, synchronizer)
    documentIds.addUnique(lifetime, document, documentId)
    // Registered last, so listeners hear of the unbinding while the synchronizer is still there.
    lifetime.onTermination {
      application.messageBus.syncPublisher(BackendDocumentHostListener.TOPIC).documentIsBeingUnbound(session, documentId, document)
    }
    // Published after both maps are filled, so listeners can already look up the synchronizer.
    application.messageBus.syncPublisher(BackendDocumentHostListener.TOPIC).documentBound(lifetime, session, documentId, model, document)
  }

  fun tryGetSynchronizer(documentId: RdDocumentId): DocumentSynchronizer? = synchronizers[documentId]

  fun tryGetSynchronizer(document: Document): DocumentSynchronizer? = documentIds[document]?.let { synchronizers[it] }

  fun getDocument(documentId: RdDocumentId): Document =
    tryGetSynchronizer(documentId)?.document ?: error("Document $documentId is not bound for ${session.clientId}")

  /**
   * Shares the document with the client, if it is not shared yet, and returns its id: the id of its
   * file, or an id of its own for a document with no file.
   */
  fun bindDocument(document: Document, extensions: List<DocumentExtension>): RdDocumentId {
    // Already shared: the same id is returned and no second model entry is made.
    documentIds[document]?.let { return it }
    val file = FileDocumentManager.getInstance().getFile(document)
    // A document with no file gets a fresh random id each time it is first bound.
    val documentId = if (file == null) RdDocumentIdWithFileId(RdFileIdInMem(UUID.randomUUID().toString()))
                     else createDocumentIdFromFile(session, file) ?: error("$file is not visible to ${session.clientId}")
    // Put before the model entry, because setting the entry runs bind at once, and bind takes the
    // document from here.
    bindingDocuments[documentId] = document
    session.protocol.documentsOperationModel.documents[documentId] = RdDocumentModel(extensions)
    // Filled by bind during the set above; missing only if bind found no document.
    return documentIds[document] ?: error("$documentId was not bound for ${session.clientId}")
  }
}

/**
 * Null when the session has no document host or the id is not bound.
 */
fun RdDocumentId.toSynchronizerOrNull(session: ClientAppSession): DocumentSynchronizer? =
  BackendDocumentHost.getInstanceIfExists(session)?.tryGetSynchronizer(this)
