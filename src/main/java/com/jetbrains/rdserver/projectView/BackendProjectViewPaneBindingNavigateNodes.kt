/*
 * Navigates each tree node in list order inside one write-intent read action, passing every node
 * the request's requestFocus flag.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.application.writeIntentReadAction
import com.jetbrains.codeWithMe.model.RdProjectViewNavigation

suspend fun navigateNodes(modelNodes: List<AbstractTreeNode<*>>, navigationRequest: RdProjectViewNavigation) = writeIntentReadAction {
  for (modelNode in modelNodes) {
    modelNode.navigate(navigationRequest.requestFocus)
  }
}
