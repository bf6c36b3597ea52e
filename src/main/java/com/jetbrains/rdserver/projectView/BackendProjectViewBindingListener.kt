package com.jetbrains.rdserver.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.util.messages.Topic

/**
 * Hears the selections clients make in async project view panes.
 */
interface BackendProjectViewBindingListener {
  companion object {
    /**
     * Application-level topic that is not broadcast to child buses, so subscribe on the
     * application message bus.
     */
    @Topic.AppLevel
    val TOPIC: Topic<BackendProjectViewBindingListener> = Topic(BackendProjectViewBindingListener::class.java, Topic.BroadcastDirection.NONE)
  }

  /** The client selected [node] in the pane of [binding]; called on the EDT. */
  fun onModelSelectionChanged(binding: BackendProjectViewPaneBinding, node: AbstractTreeNode<*>)
}
