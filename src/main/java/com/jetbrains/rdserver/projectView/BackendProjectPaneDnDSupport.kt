package com.jetbrains.rdserver.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndResult
import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RdDndOrderType
import com.jetbrains.rd.ide.model.RdDndTargetType
import javax.swing.JTree

/**
 * Drag and drop in an async project view pane: what a node accepts, and carrying out a client's
 * drop.
 */
interface BackendProjectPaneDnDSupport {
  /** What may be dropped on the node. */
  fun getType(node: AbstractTreeNode<*>): RdDndTargetType

  /**
   * Whether the client of [session] is offered drag and drop in the pane; checked per session, so
   * clients can differ.
   */
  fun isDndEnabled(session: ClientProjectSession): Boolean

  /** Carries out the drop in the pane's [tree]; null when there is nothing to tell the client. */
  suspend fun execute(
    tree: JTree,
    request: BackendProjectViewDndRequest,
    actionType: RdDndActionType,
    orderType: RdDndOrderType,
  ): AbstractRdProjectViewDndResult?
}
