package com.jetbrains.rdserver.startup

import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.fileEditor.FileDocumentManager

/** Flushes unsaved documents to disk in an EDT write action. */
internal suspend fun saveDocumentsOnEdt() {
    // Saving documents changes shared state, so it must run inside a write action on the EDT.
    edtWriteAction { FileDocumentManager.getInstance().saveAllDocuments() }
}
