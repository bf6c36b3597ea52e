package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime

/** Told when a backend editor is bound to a client's text control; [lifetime] ends when it is unbound. */
fun interface BackendEditorHostListener {
  companion object {
    @Topic.AppLevel
    val TOPIC: Topic<BackendEditorHostListener> = Topic(BackendEditorHostListener::class.java, Topic.BroadcastDirection.NONE)
  }

  /**
   * [projectSession] can be null, so listeners that need a project must check it; anything set up
   * for the binding should end with [lifetime].
   */
  fun editorBound(lifetime: Lifetime,
                  appSession: ClientAppSession,
                  projectSession: ClientProjectSession?,
                  textControlId: TextControlId,
                  textControlModel: TextControlModel,
                  editor: Editor)
}
