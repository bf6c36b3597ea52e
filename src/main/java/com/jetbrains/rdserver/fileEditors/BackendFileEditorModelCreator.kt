package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.util.lifetime.Lifetime

/** Makes the model in which a client shows a file editor; the first creator that accepts an editor's provider makes it. */
interface BackendFileEditorModelCreator {
  companion object {
    val EP: ExtensionPointName<BackendFileEditorModelCreator> = ExtensionPointName("com.intellij.rdserver.fileEditorModelCreator")
    /**
     * The same extension point as EP, under the lower-case name.
     */
    val ep: ExtensionPointName<BackendFileEditorModelCreator> get() = EP
  }

  fun accept(session: ClientProjectSession, file: VirtualFile, provider: FileEditorProvider): Boolean

  /**
   * No null result: a creator that accepts a provider must build a model.
   */
  fun createModel(session: ClientProjectSession, lifetime: Lifetime, editorWithProvider: FileEditorWithProvider): FileEditorModel
}
