/*
 * Defers building one editor's model: each invoke asks the host to create it asynchronously for
 * the stored composite id and editor, and suspends until the id-and-model pair is ready.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.jetbrains.rd.ide.model.FileEditorIdAndModel
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId

import kotlinx.coroutines.CoroutineScope

internal class EditorModelLoader(
  private val host: BackendFileEditorHost,
  private val compositeId: RdFileEditorCompositeId,
  private val editor: FileEditorWithProvider,
) {
  suspend operator fun invoke(scope: CoroutineScope): FileEditorIdAndModel {
    return host.createEditorModelAsync(compositeId, editor)
  }
}
