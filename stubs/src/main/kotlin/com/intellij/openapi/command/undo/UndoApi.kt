// Stand-in for the IDE platform: the undo manager as seen by its users, and what undo works on.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A document that undo steps refer to, or the file it belongs to. */
interface DocumentReference {
  val document: Document?
  val file: VirtualFile?
}

class UnexpectedUndoException(message: String) : Exception(message)

abstract class UndoManager {
  abstract fun isUndoAvailable(editor: FileEditor?): Boolean
  abstract fun isRedoAvailable(editor: FileEditor?): Boolean
  abstract fun undo(editor: FileEditor?)
  abstract fun redo(editor: FileEditor?)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UndoManager = project.getService(UndoManager::class.java)
  }
}
