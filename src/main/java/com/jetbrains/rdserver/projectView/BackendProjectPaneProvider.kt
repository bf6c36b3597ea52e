package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.extensions.ProjectExtensionPointName
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.TreeVisitor
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * A project view pane that the backend sends to clients as an async pane: its tree goes to the
 * client node by node (see [BackendProjectViewPaneBinding]).
 */
interface BackendProjectPaneProvider {
  companion object {
    /**
     * Project-level extension point; [BackendProjectViewAsyncPaneProvider] is an implementation
     * that serves one project view pane by its id.
     */
    val EP_NAME: ProjectExtensionPointName<BackendProjectPaneProvider> =
      ProjectExtensionPointName("com.intellij.rdserver.backendProjectPaneProvider", BackendProjectPaneProvider::class.java)
  }

  /** Whether the pane exists in this project, so that it can be sent at all. */
  val isAvailable: Boolean

  /**
   * Read it only when [isAvailable] is true: implementations may throw otherwise, as the async
   * pane provider does when its pane is missing.
   */
  val projectViewPane: AbstractProjectViewPane

  /** The id of the action group shown as the pane's context menu on the client. */
  val popupActionGroup: String

  /** The tree model whose nodes are sent; it lives as long as [lifetime]. */
  fun createAsyncTreeModel(lifetime: Lifetime): AsyncTreeModel

  /** Finds the node of the element, else of the file; null when the pane cannot look for them. */
  fun createSelectVisitor(element: PsiElement?, file: VirtualFile?): TreeVisitor?

  fun createSelectVisitor(file: VirtualFile): TreeVisitor?

  /** The file of a node that stands for no PSI element (external nodes), if any. */
  fun getVirtualFile(node: AbstractTreeNode<*>): VirtualFile?

  /** Whether a node whose file the client may not see is still sent, without its file. */
  fun shouldSyncExternalNode(node: AbstractTreeNode<*>): Boolean

  /** Whether the node is sent with the scope of its file, for the client's file colours. */
  fun shouldProvideScope(node: AbstractTreeNode<*>): Boolean
}
