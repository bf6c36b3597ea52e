/*
 * Builds a file editor model for sessions where direct transfer is available, sending the editor's
 * whole component as one direct-transfer component instead of converting it to controls.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.fileEditors.toModel
import com.jetbrains.rd.ide.model.DefaultFileEditorModel
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.ide.model.FileEditorProviderModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import com.jetbrains.rdserver.lux.util.isDirectTransferAvailable

class DirectTransferEditorModelCreator : BackendFileEditorModelCreator {
  /**
   * Looks only at the session, never at the file or provider, so every editor is accepted once
   * direct transfer is available.
   */
  override fun accept(session: ClientProjectSession, file: VirtualFile, provider: FileEditorProvider): Boolean =
    isDirectTransferAvailable(session.appSession)

  override fun createModel(
    session: ClientProjectSession,
    lifetime: Lifetime,
    editorWithProvider: FileEditorWithProvider
  ): FileEditorModel {
    val (fileEditor, provider) = editorWithProvider

    // The editor's component is wrapped under the given lifetime and application session; the
    // provider's type id and policy go alongside it, as in the default creator.
    val component = createDirectTransferComponent(
      lifetime,
      session.appSession,
      fileEditor.component)

    return DefaultFileEditorModel(component, FileEditorProviderModel(provider.editorTypeId, provider.policy.toModel()))
  }
}
