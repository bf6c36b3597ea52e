/*
 * The listener keeps the composite model, the host and the composite id for its whole life. All
 * three are needed because each added editor is turned into a model by the host under that id
 * before it joins the model's list.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorCompositeListener
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId

import javax.swing.JComponent

/**
 * Mirrors editor additions/removals of a bound composite into its model and forwards
 * display name and top/bottom component changes to the editor's synchronizer.
 */
class BindCompositeEditorCompositeListener(
  private val compositeModel: FileEditorCompositeModel,
  private val host: BackendFileEditorHost,
  private val compositeId: RdFileEditorCompositeId,
): EditorCompositeListener {
  /**
   * The model is built synchronously inside the callback, so it is already in
   * dynamicallyAddedEditors when editorAdded returns.
   */
  override fun editorAdded(editorWithProvider: FileEditorWithProvider) {
    compositeModel.dynamicallyAddedEditors.add(host.createEditorModel(compositeId, editorWithProvider))
  }

  /**
   * Matching is on provider id, not on the editor instance. A type id that was never added removes
   * nothing, and several entries sharing that provider are all removed.
   */
  override fun editorRemoved(editorTypeId: String) {
    compositeModel.dynamicallyAddedEditors.removeIf { it.model.provider.providerId == editorTypeId }
  }

  override fun displayNameChanged(editor: FileEditor, name: String) {
    // The synchronizer is found from the editor alone through the host's companion; a null result
    // means the rename is dropped silently.
    BackendFileEditorHost.getSynchronizer(editor)?.displayNameChanged(editor, name)
  }

  override fun topComponentAdded(editor: FileEditor, index: Int, component: JComponent, container: JComponent) {
    // The index and container are passed on unchanged. This listener records nothing about top or
    // bottom components itself.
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
