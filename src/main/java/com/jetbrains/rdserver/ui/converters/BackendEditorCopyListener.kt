package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Hears of the per-client copies of editors that conversion makes (see [copyEditor]); the copy
 * lives as long as the lifetime.
 */
interface BackendEditorCopyListener {
  /**
   * Called for each copy made; anything tied to the copy should end with lifetime.
   */
  fun editorCopyCreated(original: EditorEx, copy: EditorEx, lifetime: Lifetime)

  companion object {
    // NONE: listeners on child message buses are not reached.
    @Topic.AppLevel
    val TOPIC: Topic<BackendEditorCopyListener> = Topic(BackendEditorCopyListener::class.java, Topic.BroadcastDirection.NONE)
  }
}
