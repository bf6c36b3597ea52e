/*
 * Binds a backend markup contributor to one editor rather than to a document alone, so per-editor
 * markup can be looked up by editor.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.model.RdMarkupModel

/**
 * Passes editor.document to the base contributor and keeps the editor as a public property; it
 * adds no behaviour of its own.
 */
class BackendEditorMarkupModelContributor(appSession: ClientAppSession,
                                          session: ClientProjectSession?,
                                          val editor: Editor,
                                          documentSynchronizer: DocumentSynchronizer,
                                          suppressor: BackendMarkupSuppressor,
                                          protocolMarkupModel: RdMarkupModel,
                                          storage: BackendRangeMarkerStorage)
  : BackendMarkupModelContributor(appSession, session, editor.document, documentSynchronizer, suppressor, protocolMarkupModel, storage)
