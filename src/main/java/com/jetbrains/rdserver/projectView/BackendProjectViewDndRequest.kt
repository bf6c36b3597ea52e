package com.jetbrains.rdserver.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.jetbrains.rd.ide.model.RemoteFileAddress

/**
 * A client's drag and drop in a project view pane, with the pane's nodes in place of the ids the
 * client sent.
 */
sealed class BackendProjectViewDndRequest {
  /** Nodes dropped on another node of the same pane. */
  class TreeNodes(val sourceNodes: List<AbstractTreeNode<*>>, val targetNode: AbstractTreeNode<*>) : BackendProjectViewDndRequest()

  /** Files of the client's machine dropped on a node. */
  class FilesInClientFs(val sourceFiles: List<RemoteFileAddress>, val targetNode: AbstractTreeNode<*>) : BackendProjectViewDndRequest()

  /** Nodes dragged out to the client's machine. */
  class FilesInBackendFs(val sourceNodes: List<AbstractTreeNode<*>>) : BackendProjectViewDndRequest()
}
