/*
 * Starts one async coroutine in the receiver scope for each editor. Each coroutine invokes an
 * EditorModelLoader for that editor and composite id. The Deferred results come back in the input
 * order, and an empty editor list yields an empty list.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.jetbrains.rd.ide.model.FileEditorIdAndModel
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal fun CoroutineScope.createEditorModels(
  editors: List<FileEditorWithProvider>,
  host: BackendFileEditorHost,
  compositeId: RdFileEditorCompositeId
): List<Deferred<FileEditorIdAndModel>> =
  editors.map { editorWithProvider ->
    // each editor model is created in any modality state
    val modalityState = ModalityState.any()
    // The any-modality context element lets each load run while a modal dialog is showing.
    async(modalityState.asContextElement()) {
      EditorModelLoader(host, compositeId, editorWithProvider)(this)
    }
  }
