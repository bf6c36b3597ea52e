// Stand-in for the IDE platform: file editor composites as seen from outside, selection events, and the per-client file editor manager.
package com.intellij.openapi.fileEditor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/** The editors a file was opened in. */
interface FileEditorComposite {
  val allEditors: List<FileEditor>

  companion object {
    /** What opening gives back when nothing was opened. */
    val EMPTY: FileEditorComposite = object : FileEditorComposite {
      override val allEditors: List<FileEditor> get() = emptyList()
    }
  }
}

class FileEditorManagerEvent(
  val manager: FileEditorManager,
  val oldEditorWithProvider: FileEditorWithProvider?,
  val newEditorWithProvider: FileEditorWithProvider?,
) {
  val oldEditor: FileEditor? get() = oldEditorWithProvider?.fileEditor
  val newEditor: FileEditor? get() = newEditorWithProvider?.fileEditor
  val oldFile: VirtualFile? get() = oldEditor?.file
  val newFile: VirtualFile? get() = newEditor?.file
}

/** The file editors of one client in one project. */
interface ClientFileEditorManager : Disposable {
  fun createComposite(file: VirtualFile, coroutineScope: CoroutineScope, model: Flow<EditorCompositeModel>): EditorComposite
  fun getSelectedEditorWithProvider(file: VirtualFile): FileEditorWithProvider?
  fun getSelectedEditor(): FileEditor?
  fun getSelectedEditorWithProvider(): FileEditorWithProvider?
  val selectedEditorWithProviderFlow: Flow<FileEditorWithProvider?>
  fun getSelectedEditors(): List<FileEditor>
  fun getSelectedTextEditor(): Editor?
  fun getEditors(file: VirtualFile): List<FileEditor>
  fun getComposite(file: VirtualFile): EditorComposite?
  fun getComposite(editor: FileEditor): EditorComposite?
  fun getAllComposites(file: VirtualFile): List<EditorComposite>
  fun getAllComposites(): List<EditorComposite>
  fun getEditorsWithProviders(file: VirtualFile): List<FileEditorWithProvider>
  fun removeComposite(composite: EditorComposite)
  fun getSelectedFile(): VirtualFile?
  fun getSelectedFiles(): List<VirtualFile>
  fun setSelectedEditor(file: VirtualFile, providerId: String)
  fun openFile(file: VirtualFile, options: FileEditorOpenOptions): FileEditorComposite
  suspend fun openFileAsync(file: VirtualFile, options: FileEditorOpenOptions): FileEditorComposite
  fun closeFile(file: VirtualFile, closeAllCopies: Boolean)
  fun isFileOpen(file: VirtualFile): Boolean
  fun getAllFiles(): List<VirtualFile>
  fun getAllEditors(): List<FileEditor>

  companion object {
    private val CLIENT_ID = Key.create<ClientId>("ClientFileEditorManager.clientId")

    @JvmStatic
    fun getClientId(editor: FileEditor): ClientId? = editor.getUserData(CLIENT_ID)

    @JvmStatic
    fun assignClientId(editor: FileEditor, clientId: ClientId?) = editor.putUserData(CLIENT_ID, clientId)

    /** The manager of the current client; only remote clients have one, the host's editors are the project's own. */
    @JvmStatic
    fun getCurrentInstance(project: Project): ClientFileEditorManager =
      checkNotNull(ClientSessionsManager.getProjectSession(project)?.getService(ClientFileEditorManager::class.java)) {
        "No file editor manager for client ${ClientId.current} in $project"
      }
  }
}
