package com.jetbrains.rdserver.actions.timestamps

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rdserver.projectView.BackendProjectViewHost

/**
 * Holds a project view selection as node ids within one pane, to be resolved later against a live
 * session.
 */
data class BackendProjectViewSelection(private val paneId: String, private val ids: List<Int>) {
  fun getNodes(session: ClientProjectSession): List<AbstractTreeNode<*>> {
    val host = BackendProjectViewHost.getInstance(session)
    // Ids with no matching node are dropped, so the result may be shorter than ids or empty.
    return ids.mapNotNull { id -> host.getNodeById(paneId, id) }
  }
}
