package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

/** Told when a client's file editor manager creates a composite; [creationStackTrace] tells where from. */
fun interface GuestFileEditorManagerListener {
  companion object {
    @Topic.ProjectLevel
    val TOPIC: Topic<GuestFileEditorManagerListener> = Topic(GuestFileEditorManagerListener::class.java, Topic.BroadcastDirection.NONE)
  }

  /**
   * [creationStackTrace] may be null, so listeners must not rely on having it.
   */
  fun onNewCompositeCreated(project: Project, composite: BackendEditorComposite, creationStackTrace: String?)
}
