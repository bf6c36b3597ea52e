/*
 * Mirrors one editor composite's runtime changes onto its remote model. When an editor is added,
 * the host builds an editor model tagged with this composite's id, and that model is appended to
 * dynamicallyAddedEditors. Removals drop entries by provider id. Display name and top or bottom
 * component changes are not stored here; each is passed on to the synchronizer looked up for that
 * editor.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorCompositeListener
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId

import javax.swing.JComponent

class AddListenerEditorCompositeListener(
  private val compositeModel: FileEditorCompositeModel,
  private val host: BackendFileEditorHost,
  private val compositeId: RdFileEditorCompositeId,
) : EditorCompositeListener {

  override fun editorAdded(editorWithProvider: FileEditorWithProvider) {
    compositeModel.dynamicallyAddedEditors.add(host.createEditorModel(compositeId, editorWithProvider))
  }

  override fun editorRemoved(editorTypeId: String) {
    // This removes every entry whose provider id equals the type id, so several entries from one
    // provider all go, and an unknown id leaves the list unchanged.
    compositeModel.dynamicallyAddedEditors.removeIf { it.model.provider.providerId == editorTypeId }
  }

  override fun displayNameChanged(editor: FileEditor, name: String) {
    // When no synchronizer is found, the change is skipped without error; the four component
    // callbacks below behave the same way.
    BackendFileEditorHost.getSynchronizer(editor)?.displayNameChanged(editor, name)
  }

  override fun topComponentAdded(editor: FileEditor, index: Int, component: JComponent, container: JComponent) {
    BackendFileEditorHost.getSynchronizer(editor)?.topComponentAdded(editor, index, component, container)
  }

  override fun topComponentRemoved(editor: FileEditor, component: JComponent, container: JComponent) {
    BackendFileEditorHost.getSynchronizer(editor)?.topComponentRemoved(editor, component, container)
  }

  override fun bottomComponentAdded(editor: FileEditor, index: Int, component: JComponent, container: JComponent) {
    BackendFileEditorHost.getSynchronizer(editor)?.bottomComponentAdded(editor, index, component, container)
  }

  override fun bottomComponentRemoved(editor: FileEditor, component: JComponent, container: JComponent) {
    BackendFileEditorHost.getSynchronizer(editor)?.bottomComponentRemoved(editor, component, container)
  }
}
