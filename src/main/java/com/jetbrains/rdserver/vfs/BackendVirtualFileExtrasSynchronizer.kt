/*
 * Pushes data from VirtualFileCustomDataProvider extensions to the client for each file the client
 * syncs. When the host reports a synced file, a coroutine in that sync lifetime's scope resolves
 * the file. It then listens on two message bus topics, filtered to this file: file-to-document
 * binding changes and backend document bind/unbind. Each event recomputes whether the file's
 * cached document has a live synchronizer. While that holds, every provider's values for every
 * project session are JSON-encoded and fired on the protocol; when it turns false, collectLatest
 * cancels that work.
 */
package com.jetbrains.rdserver.vfs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.FileDocumentBindingListener
import com.intellij.openapi.vfs.InvalidVirtualFileAccessException
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileCustomDataProvider
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.application
import com.intellij.util.messages.impl.subscribeAsFlow
import com.jetbrains.codeWithMe.model.VirtualFileExtraDataHolder
import com.jetbrains.codeWithMe.model.virtualFilesExtrasModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.document.BackendDocumentHostListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

private val logger = logger<BackendVirtualFileExtrasSynchronizer>()

/**
 * Starts collection in its own coroutine and returns at once; collectLatest cancels the running
 * action whenever a newer value arrives.
 */
private fun <T> Flow<T>.collectLatestIn(scope: CoroutineScope, action: suspend (T) -> Unit) {
  scope.launch {
    this@collectLatestIn.collectLatest(action)
  }
}

class BackendVirtualFileExtrasSynchronizer : BackendVirtualFileSystemHostListener {

    /**
     * All work runs in the sync lifetime's coroutine scope, so terminating that lifetime on
     * stopSyncing cancels everything started for the file.
     */
    override fun fileSynchronized(session: ClientAppSession, fileId: RdFileId, synchronizationLifetime: Lifetime) {
        // ClientId.coroutineContext carries the current client id into the launched coroutine.
        synchronizationLifetime.coroutineScope.launch(ClientId.coroutineContext()) {
            // Resolving the id runs in a read action; an unknown or hidden file ends the coroutine
            // here.
            val virtualFile = readAction {
                fromModel(fileId, session)
            } ?: return@launch

            synchronizeFileDataConsideringDocuments(session, virtualFile, fileId, this)
        }
    }

    /**
     * Recomputes whether the file should be synced whenever its document binding or backend
     * document state changes, and runs the per-provider sync only while that holds.
     */
    private suspend fun synchronizeFileDataConsideringDocuments(session: ClientAppSession,
                                                         virtualFile: VirtualFile,
                                                         fileId: RdFileId,
                                                         fileScope: CoroutineScope) {
        // stateIn below suspends until a first value arrives, so the initial emission keeps setup
        // from waiting on an unrelated binding event.
        val fileDocumentBindingChanges = application.messageBus
            .subscribeAsFlow(FileDocumentBindingListener.TOPIC) {
                // emit once up front so the initial state gets computed
                trySend(Unit)

                object : FileDocumentBindingListener {
                    override fun fileDocumentBindingChanged(document: Document, oldFile: VirtualFile?, file: VirtualFile?) {
                        // Both the old and the new file are matched, so detaching the document
                        // from this file also triggers a recheck.
                        if (file != virtualFile && oldFile != virtualFile) {
                            return
                        }

                        trySend(Unit)
                    }
                }
            }

        val documentSyncStateChanges = application.messageBus
            .subscribeAsFlow(BackendDocumentHostListener.TOPIC) {
                object : BackendDocumentHostListener {
                    override fun documentBound(
                        lifetime: Lifetime,
                        session: ClientAppSession,
                        documentId: RdDocumentId,
                        model: RdDocumentModel,
                        document: Document
                    ) {
                        // Bind and unbind events for documents of other files are dropped.
                        if (FileDocumentManager.getInstance().getFile(document) != virtualFile) {
                            return
                        }

                        trySend(Unit)
                    }

                    override fun documentIsBeingUnbound(session: ClientAppSession, documentId: RdDocumentId, document: Document) {
                        if (FileDocumentManager.getInstance().getFile(document) != virtualFile) {
                            return
                        }

                        trySend(Unit)
                    }
                }
            }

        val changes = merge(fileDocumentBindingChanges, documentSyncStateChanges)

        // true while the file's cached document has a live synchronizer in this session
        val stateIn = changes
            .map {
                // getCachedDocument does not load a document, so a file without a loaded document
                // maps to false, as does a document with no synchronizer or a terminated one.
                FileDocumentManager.getInstance().getCachedDocument(virtualFile)
                    ?.let { BackendDocumentHost.getInstance(session).tryGetSynchronizer(it) }
                    ?.let { it.documentLifetime.isAlive } ?: false
            }
            .stateIn(fileScope)

        // A StateFlow skips equal values, so a repeated true keeps the running sync. A switch to
        // false cancels it through collectLatest, and a return to true starts a fresh one.
        stateIn.collectLatestIn(fileScope) { shouldSync ->
            if (shouldSync) {
                logger.trace { "synchronization file data job is starting: file=$virtualFile" }

                syncFileData(session, virtualFile, fileId, fileScope)
            } else {
                logger.trace { "synchronization file data job is canceling: file=$virtualFile" }
            }
        }
    }

    /**
     * Fans out over every project session and every custom data provider. supervisorScope suspends
     * until all child scopes finish, which keeps the collectLatest action alive while providers
     * emit, and a failed child does not cancel its siblings.
     */
    private suspend fun syncFileData(session: ClientAppSession,
                                     virtualFile: VirtualFile,
                                     fileId: RdFileId,
                                     fileScope: CoroutineScope) = supervisorScope {
        for (projectSession in session.projectSessions) {
            for (ext in VirtualFileCustomDataProvider.EP_NAME.extensionList) {
                // One child scope per provider and project session, so a single provider can be
                // cancelled on its own.
                val perExtFileScope = childScope("Synchronizing extra data for file=$virtualFile with provider ${ext.id}")

                syncFileData(perExtFileScope, ext, projectSession, virtualFile, fileId, fileScope)
            }
        }
    }

    /**
     * Streams one provider's values for the file to the client as JSON strings.
     */
    private fun syncFileData(scope: CoroutineScope,
                             ext: VirtualFileCustomDataProvider<*>,
                             projectSession: ClientProjectSession,
                             virtualFile: VirtualFile,
                             fileId: RdFileId,
                             fileScope: CoroutineScope) {
        ext
            .getValues(projectSession.project, virtualFile)
            .onEach { data ->
                val json =
                    try {
                        Json.encodeToString(serializer(ext.dataType), data)
                    } catch (t: Throwable) {
                        val message = "Failed to serialize value from provider ${ext.id} for file $virtualFile. " +
                                "Synchronization of this provider will be stopped."

                        logger.error(message, t)
                        // Cancelling the provider's scope stops its flow at the next suspension
                        // point; return@onEach skips sending this value.
                        scope.cancel(message)
                        return@onEach
                    }

                // Each message is fired on the EDT and carries the provider id, the file id and
                // the JSON.
                withContext(Dispatchers.EDT) {
                    val fileDataHolder = projectSession.protocolModel.virtualFilesExtrasModel.sendExtraData

                    fileDataHolder.fire(VirtualFileExtraDataHolder(ext.id, fileId, json))
                }
            }
            .catch { t ->
                if (t is InvalidVirtualFileAccessException) {
                    // An invalidated file cancels the whole file scope, stopping every provider
                    // and the state collection for it; any other exception is rethrown into the
                    // provider's scope.
                    logger.trace(t)

                    fileScope.cancel("Virtual file got invalidated: $virtualFile", t)
                    return@catch
                }

                throw t
            }
            .launchIn(scope)
    }
}
