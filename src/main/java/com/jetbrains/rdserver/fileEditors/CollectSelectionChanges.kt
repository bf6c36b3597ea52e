/*
 * Turns a stream of selection states into editor selection-change events for the guest's editor
 * manager. Consecutive states are paired, and only a change of editor-with-provider is published
 * to the project's listeners and the shared editor manager on the UI dispatcher. A StateFlow never
 * completes, so this call suspends until its coroutine is cancelled.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.UiWithModelAccess
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.platform.util.coroutines.flow.zipWithNext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect

private val LOG = logger<GuestFileEditorManager>()

internal suspend fun GuestFileEditorManager.collectSelectionChanges(
    selectionFlow: StateFlow<SelectionState?>,
) {
    // Each state is paired with its predecessor. Pairs with an equal editorWithProvider, including
    // null to null, are skipped.
    selectionFlow
        .zipWithNext { oldState, state ->
            if (oldState?.editorWithProvider == state?.editorWithProvider) return@zipWithNext

            val fileEditorManagerListener =
                session.project.messageBus
                    .syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
            val sharedFileEditorManager = session.project.serviceAsync<FileEditorManager>()
            // ModalityState.any() lets the event run even while a modal dialog is open.
            withContext(Dispatchers.UiWithModelAccess + ModalityState.any().asContextElement()) {
                // A failure is logged instead of ending collection, so later changes are still
                // delivered.
                runCatching {
                    fireSelectionChanged(
                        state,
                        oldState?.editorWithProvider,
                        state?.editorWithProvider,
                        fileEditorManagerListener,
                        sharedFileEditorManager
                    )
                }.getOrLogException(LOG)
            }
        }
        .collect()
}
