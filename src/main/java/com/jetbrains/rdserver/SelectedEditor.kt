/*
 * Holds a file editor together with its file; as a data class, equality compares both.
 */
package com.jetbrains.rdserver

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile

data class SelectedEditor(val editor: FileEditor, val file: VirtualFile)
