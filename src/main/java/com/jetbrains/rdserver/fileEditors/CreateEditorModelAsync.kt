/*
 * Builds the backend model for one file editor. It picks the first registered model creator that
 * accepts the session, file and provider, then creates the model inside a write-intent read
 * action. It then attaches a synchronizer that binds the editor, its id and the new model to the
 * editor lifetime. It returns the id paired with the model.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorIdAndModel
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.util.lifetime.Lifetime

internal suspend fun createEditorModelAsync(
  fileEditorId: RdFileEditorId,
  host: BackendFileEditorHost,
  file: VirtualFile,
  provider: FileEditorProvider,
  editorLifetime: Lifetime,
  editorWithProvider: FileEditorWithProvider,
  fileEditor: FileEditor
): FileEditorIdAndModel {

  val ep = BackendFileEditorModelCreator.ep

  // the first model creator that accepts this file and provider must exist
  val creator = run {
    // The !! throws if no registered creator accepts this combination.
    ep.findFirstSafe { it.accept(host.session, file, provider) }!!
  }

  val model = writeIntentReadAction {
    creator.createModel(host.session, editorLifetime, editorWithProvider).apply {
      // Inside apply, this refers to the new model, so the synchronizer is registered with the
      // exact model that is returned.
      BackendFileEditorHost.setSynchronizer(fileEditor, BackendFileEditorSynchronizer(
        host.session, fileEditor, fileEditorId, this, editorLifetime))
    }
  }

  return FileEditorIdAndModel(fileEditorId, model)
}
