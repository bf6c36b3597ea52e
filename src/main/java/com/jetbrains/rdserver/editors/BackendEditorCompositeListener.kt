/*
 * Application-level message bus topic for listeners told when an editor composite's visibility
 * changes.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.util.messages.Topic

public interface BackendEditorCompositeListener {
  public fun editorCompositeVisibilityChanged(editorComposite: EditorComposite)

  public companion object {
    // NONE keeps messages on the bus they are published to, and true asks for immediate delivery.
    @Topic.AppLevel
    public val TOPIC: Topic<BackendEditorCompositeListener> = Topic(
      BackendEditorCompositeListener::class.java,
      Topic.BroadcastDirection.NONE,
      true)
  }
}
