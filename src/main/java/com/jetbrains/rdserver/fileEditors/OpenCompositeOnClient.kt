package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.application.UiWithModelAccess
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Returns at once; the open request is sent later and is dropped if the composite's scope is
 * cancelled first.
 */
internal fun GuestFileEditorManager.openCompositeOnClient(existingComposite: EditorComposite, options: FileEditorOpenOptions) {
    // Editor composite may not yet be available
    // If unavailable, await for its availability and then open it
    existingComposite.asyncScope.launch(Dispatchers.UiWithModelAccess) {
        existingComposite.waitForAvailable()
        BackendFileEditorHost.getInstance(session).requestEditorOpeningOnClientAsync(existingComposite, options)
    }
}
