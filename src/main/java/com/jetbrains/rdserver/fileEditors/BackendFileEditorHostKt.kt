/*
 * Finds the client that owns a file editor. If the client file editor manager reports no owner, it
 * falls back to the local client id.
 */
@file:JvmName("BackendFileEditorHostKt")

package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileEditor
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
fun getClientIdByFileEditor(editor: FileEditor): ClientId {
  return ClientFileEditorManager.getClientId(editor) ?: ClientId.localId
}
