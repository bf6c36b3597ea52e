/*
 * Handles drag-and-drop in the backend Project pane, with execute sending each request kind down
 * its own path. Tree-node drops are turned into elements through projectViewPane and handed to the
 * platform move or copy handler. Client files are copied into a backend directory by a coroutine
 * launched in the file-loading scope. Backend files are turned into remote addresses and returned
 * to the client. Both file paths first check isRemoteFileCopyingAllowed, and only the
 * backend-to-client path returns data; every other outcome yields DndEmptyResult.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.impl.ProjectViewDropTarget
import com.intellij.ide.projectView.impl.ProjectViewPane
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.application.readAction
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.isFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndResult
import com.jetbrains.codeWithMe.model.DndEmptyResult
import com.jetbrains.codeWithMe.model.DndFileFromBackendToClientFsResult
import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RdDndOrderType
import com.jetbrains.rd.ide.model.RdDndTargetType
import com.jetbrains.rdserver.clipboard.RemoteFileLoadingScopeProvider
import com.jetbrains.rdserver.clipboard.allowFileTransmissionAndConvertToRemoteAddress
import com.jetbrains.rdserver.clipboard.isRemoteFileCopyingAllowed
import com.jetbrains.rdserver.clipboard.showStandardCopyDialogAndStartLoadingRemoteFiles
import com.jetbrains.rdserver.ui.feelLuckUi.ModalUIShowPolicy
import kotlinx.coroutines.launch
import javax.swing.JTree
import javax.swing.tree.TreePath

class BackendProjectViewPaneProvider(project: Project) : BackendProjectViewAsyncPaneProvider(
  project,
  ProjectViewPane.ID
), BackendProjectPaneDnDSupport {
  /**
   * Every node in this pane reports the same target type, whatever its content.
   */
  override fun getType(node: AbstractTreeNode<*>): RdDndTargetType = RdDndTargetType.Default

  override fun isDndEnabled(session: ClientProjectSession): Boolean {
    // Drag-and-drop is offered only when the session's application session may show modal UI.
    return ModalUIShowPolicy.canShowModalUI(session.appSession)
  }

  override suspend fun execute(
    tree: JTree,
    request: BackendProjectViewDndRequest,
    actionType: RdDndActionType,
    orderType: RdDndOrderType,
  ): AbstractRdProjectViewDndResult? {
    // The when is exhaustive over the request subclasses, so a new request kind will not compile
    // until it is routed here.
    return when (request) {
      is BackendProjectViewDndRequest.TreeNodes -> executeProjectViewNodeDrop(request, actionType, createProjectViewDropTarget(tree))
      is BackendProjectViewDndRequest.FilesInBackendFs -> executeFileDropToClientFs(request)
      is BackendProjectViewDndRequest.FilesInClientFs -> executeFileDropToBackendFs(request)
    }
  }

  private fun createProjectViewDropTarget(tree: JTree): ProjectViewDropTarget {
    return object : ProjectViewDropTarget(tree, project) {
      /**
       * The drop target resolves nothing from tree paths. The dragged and target elements are
       * passed explicitly in the DropContext built in executeProjectViewNodeDrop.
       */
      override fun getPsiElement(path: TreePath): PsiElement? = null
      override fun getModule(element: PsiElement): Module? = null
    }
  }

  private fun executeProjectViewNodeDrop(
    request: BackendProjectViewDndRequest.TreeNodes,
    actionType: RdDndActionType,
    dropTarget: ProjectViewDropTarget,
  ): AbstractRdProjectViewDndResult {
    // Link drops get no handler and end with an empty result before any element lookup.
    val handler = when (actionType) {
      RdDndActionType.Link -> null
      RdDndActionType.Move -> dropTarget.createMoveHandler()
      RdDndActionType.Copy -> dropTarget.createCopyHandler()
    }
    if (handler == null) {
      return DndEmptyResult()
    }
    val pane = projectViewPane
    // Only the first element of each source node is used, and nodes with no element are skipped.
    // The target element is null when the target node has none.
    val context = ProjectViewDropTarget.DropContext(
      request.sourceNodes.mapNotNull { pane.getElementsFromNode(it).firstOrNull() }.toTypedArray(),
      pane.getElementsFromNode(request.targetNode).firstOrNull(),
      null
    )
    // The handler runs synchronously, and the result carries no data whether the drop moved
    // anything or not.
    handler.doDrop(context)
    return DndEmptyResult()
  }

  private fun executeFileDropToBackendFs(request: BackendProjectViewDndRequest.FilesInClientFs): AbstractRdProjectViewDndResult {
    if (!isRemoteFileCopyingAllowed()) {
      return DndEmptyResult()
    }
    // singleOrNull means a target node backed by zero or several elements is rejected, as is any
    // non-directory target.
    val target = projectViewPane.getElementsFromNode(request.targetNode).singleOrNull()
    if (target !is PsiDirectory) {
      return DndEmptyResult()
    }
    val targetDir: VirtualFile = target.virtualFile
    // The copy needs exactly one remote application session; with none or two, for example, the
    // drop is ignored.
    val remoteSession = ClientSessionsManager.getAppSessions(ClientKind.REMOTE).singleOrNull() ?: return DndEmptyResult()
    // The copy runs in a project-level coroutine scope, so this method returns before any file has
    // been loaded.
    RemoteFileLoadingScopeProvider.getInstance(project).coroutineScope.launch {
      showStandardCopyDialogAndStartLoadingRemoteFiles(request.sourceFiles, targetDir, project, remoteSession)
    }
    return DndEmptyResult()
  }

  private suspend fun executeFileDropToClientFs(request: BackendProjectViewDndRequest.FilesInBackendFs): AbstractRdProjectViewDndResult {
    if (!isRemoteFileCopyingAllowed()) {
      return DndEmptyResult()
    }
    val pane = projectViewPane
    // PSI from the tree nodes is read, so the lookup runs inside a read action.
    val files = readAction {
      // For example, dragging a file, a directory and a node with no element yields one address:
      // the directory's node is not a PsiFile and the empty node is skipped. If nothing passes,
      // takeIf gives null and the empty result is returned.
      request.sourceNodes.asSequence()
        .mapNotNull { pane.getElementsFromNode(it).firstOrNull() }
        .mapNotNull { it as? PsiFile }
        .map { it.virtualFile }
        .filter { it.isFile }
        .map { allowFileTransmissionAndConvertToRemoteAddress(it.toNioPath()) }
        .toList()
        .takeIf { it.isNotEmpty() }
    } ?: return DndEmptyResult()

    return DndFileFromBackendToClientFsResult(files)
  }
}
