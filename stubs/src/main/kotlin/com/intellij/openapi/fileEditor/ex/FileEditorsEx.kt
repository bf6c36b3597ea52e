// Stand-in for the IDE platform: a file editor with its provider, the project's file editor manager with its extras, and the provider registry.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.fileEditor.impl.FileEditorProviderManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

data class FileEditorWithProvider(val fileEditor: FileEditor, val provider: FileEditorProvider)

abstract class FileEditorManagerEx : FileEditorManager() {
  abstract fun openFile(file: VirtualFile, options: FileEditorOpenOptions): FileEditorComposite

  /** Runs a listener notification after the current one is done. */
  abstract fun notifyPublisher(runnable: () -> Unit)

  abstract val openFiles: List<VirtualFile>

  abstract val currentFile: VirtualFile?

  abstract val focusedEditor: FileEditor?

  abstract fun closeAllFiles()

  companion object {
    @JvmStatic
    fun getInstanceEx(project: Project): FileEditorManagerEx = getInstance(project) as FileEditorManagerEx

    suspend fun getInstanceExAsync(project: Project): FileEditorManagerEx = project.getService(FileEditorManagerImpl::class.java)
  }
}

interface FileEditorProviderManager {
  /** The providers that accept the file and that no suppressor hides, in their order. */
  fun getProviderList(project: Project, file: VirtualFile): List<FileEditorProvider>

  suspend fun getProvidersAsync(project: Project, file: VirtualFile): List<FileEditorProvider>

  companion object {
    @JvmStatic
    fun getInstance(): FileEditorProviderManager = ApplicationManager.getApplication().getService(FileEditorProviderManagerImpl::class.java)
  }
}
