/*
 * Looks up the pane by its id in the project's ProjectView on each access instead of keeping it,
 * so availability and the pane follow what the ProjectView holds at that time. Selection uses the
 * pane's generic visitor, no node is sent as external, and every node is sent with its scope.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.TreeVisitor
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Sends the project view pane [paneId] as an async pane, over the tree model of the pane itself.
 */
open class BackendProjectViewAsyncPaneProvider(val project: Project, val paneId: String) : BackendProjectPaneProvider {
  override val isAvailable: Boolean
    get() = ProjectView.getInstance(project).getProjectViewPaneById(paneId) != null

  /**
   * This throws IllegalStateException when the pane is missing, so check isAvailable before using
   * it.
   */
  override val projectViewPane: AbstractProjectViewPane
    get() = ProjectView.getInstance(project).getProjectViewPaneById(paneId)
            ?: error("No project view pane $paneId in $project")

  override val popupActionGroup: String
    get() = "ProjectViewPopupMenu"

  override fun createAsyncTreeModel(lifetime: Lifetime): AsyncTreeModel {
    val pane = projectViewPane
    // The pane builds its tree with its component
    val tree = pane.tree ?: pane.createComponent().let { pane.tree }
    // The async model is disposed through a disposable nested in the lifetime, so it goes away
    // when that lifetime terminates.
    return AsyncTreeModel(tree.model, lifetime.createNestedDisposable())
  }

  override fun createSelectVisitor(element: PsiElement?, file: VirtualFile?): TreeVisitor? =
    AbstractProjectViewPane.createVisitor(element, file)

  override fun createSelectVisitor(file: VirtualFile): TreeVisitor? = createSelectVisitor(null, file)

  override fun getVirtualFile(node: AbstractTreeNode<*>): VirtualFile? = null

  override fun shouldSyncExternalNode(node: AbstractTreeNode<*>): Boolean = false

  override fun shouldProvideScope(node: AbstractTreeNode<*>): Boolean = true
}
