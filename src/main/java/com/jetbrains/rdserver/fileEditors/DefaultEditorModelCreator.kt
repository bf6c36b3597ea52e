/*
 * Decides from a registry value which editor providers get a model, then builds that model from
 * the provider's type id and policy plus the editor's content. accept holds the registry check;
 * createModel does not repeat it, so it relies on being called only for accepted providers.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.fileEditors.toModel
import com.jetbrains.rd.ide.model.DefaultFileEditorModel
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.ide.model.FileEditorProviderModel
import com.jetbrains.rd.ide.model.TextEditorModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

private const val supportedEditorsList = "rd.server.supported.editors"

/**
 * Splits the registry string on semicolons; a "*" entry enables every provider, otherwise the
 * provider's editorTypeId must equal one entry exactly. For example, a value of a;b enables only
 * providers whose id is a or b.
 */
fun isEditorProviderEnabledInRegistry(provider: FileEditorProvider): Boolean {
  val supportedEditors =
    Registry.get(supportedEditorsList).asString().split(";")
  return (supportedEditors.contains("*")
          || supportedEditors.contains(provider.editorTypeId))
}

/**
 * The models of every client, for the providers the registry enables: a text editor is shown as a text control bound to
 * the backend editor, any other editor as its component converted to controls.
 */
class DefaultEditorModelCreator : BackendFileEditorModelCreator {
  override fun accept(session: ClientProjectSession, file: VirtualFile, provider: FileEditorProvider): Boolean =
    isEditorProviderEnabledInRegistry(provider)

  override fun createModel(session: ClientProjectSession, lifetime: Lifetime, editorWithProvider: FileEditorWithProvider): FileEditorModel {
    val (fileEditor, provider) = editorWithProvider
    val providerModel = FileEditorProviderModel(provider.editorTypeId, provider.policy.toModel())
    // The safe cast gives null for any editor that is not a TextEditor, so the elvis branch
    // converts its whole Swing component to controls, with default track options and the given
    // lifetime.
    val editor = (fileEditor as? TextEditor)?.editor
      ?: return DefaultFileEditorModel(fileEditor.component.toBeModel(TrackOptions(session.appSession), lifetime), providerModel)
    // Text editors are not converted from Swing; the backend editor host binds the underlying
    // Editor, and its result goes into the model instead.
    return TextEditorModel(BackendEditorHost.getInstance(session.appSession).bindEditor(editor), providerModel)
  }
}
