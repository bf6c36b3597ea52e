/*
 * Rebuilds a session's client-side editor state after an exception by replaying the initial
 * document text and caret state for the given text controls. The replay runs inside the engine's
 * recordChanges block, and the recorded patch is returned to the caller. Markup recovery is queued
 * with invokeLater, so it runs outside that recording. It resolves documents and editors from the
 * ids again at the time it runs.
 */
@file:JvmName("BackendEditorHostKt")

package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.requests.recordChanges
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.requests.getEngine

internal val LOG = logger<BackendEditorHost>()

internal suspend fun getEditorStates(session: ClientAppSession, ids: List<TextControlId>): RdPatch {
    // The assertion only fires when JVM assertions are enabled; otherwise an empty list just makes
    // the loop do nothing.
    assert(ids.isNotEmpty()) { "Editors to recover is empty" }
    LOG.warn(">> Start recovering editor states after exception. session: ${session.clientId}, editors: $ids")
    try {
        val host = BackendEditorHost.getInstance(session)
        val patch = session.getEngine().recordChanges("getEditorStates") {
            for (controlId in ids) {
                val documentId = controlId.documentId
                // An id whose document has no synchronizer in this session is skipped. An id whose
                // editor has no synchronizer skips only the caret step.
                val synchronizer = documentId.toSynchronizerOrNull(session) ?: continue
                // send document state
                (synchronizer as? PatchEngineDocumentSynchronizer)?.sendInitialTextChange()

                // send editor state
                val editorSynchronizer = host.tryGetSynchronizer(controlId) ?: continue
                editorSynchronizer.sendInitialCaretState()
            }
        }
        getApplication().invokeLater {
            // The session may be disposed between queuing and running; then no markup is
            // recovered.
            if (session.isDisposed) return@invokeLater

            // Sets collapse ids that share a document or editor, so each one recovers its markup
            // once.
            val documents = HashSet<Document>()
            val editors = HashSet<Editor>()
            for (controlId in ids) {
                val documentId = controlId.documentId
                val synchronizer = documentId.toSynchronizerOrNull(session) ?: continue
                documents.add(synchronizer.document)

                val editorSynchronizer = host.tryGetSynchronizer(controlId) ?: continue
                editors.add(editorSynchronizer.editor)
            }

            val markupHost = BackendMarkupHost.getInstance(session)
            for (document in documents) {
                // Contributors are looked up by document and project, so document markup is
                // recovered once per project session.
                for (projectSession in session.projectSessions) {
                    val markupContributor = markupHost.getContributor(document, projectSession.project)
                    markupContributor?.recoverMarkupState()
                }
            }
            for (editor in editors) {
                val markupContributor = markupHost.getContributor(editor)
                markupContributor?.recoverMarkupState()
            }
        }
        return patch
    } finally {
        // Logged in finally so the end marker appears even when recording throws.
        LOG.warn("<< End recovering editor states")
    }
}
