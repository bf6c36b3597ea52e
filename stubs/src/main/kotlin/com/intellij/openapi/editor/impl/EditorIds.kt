// Stand-in for the IDE platform: the id an editor is known by across the frontend and the backend.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import java.util.UUID

data class EditorId(private val value: String) {
  fun serializeToString(): String = value

  companion object {
    @JvmStatic
    fun deserializeFromString(value: String): EditorId = EditorId(value)
  }
}

val KERNEL_EDITOR_ID_KEY: Key<EditorId> = Key.create("KERNEL_EDITOR_ID")

/** The editor's id, made up on first request when none was given. */
fun Editor.editorId(): EditorId =
  getUserData(KERNEL_EDITOR_ID_KEY) ?: EditorId(UUID.randomUUID().toString()).also { putUserData(KERNEL_EDITOR_ID_KEY, it) }
