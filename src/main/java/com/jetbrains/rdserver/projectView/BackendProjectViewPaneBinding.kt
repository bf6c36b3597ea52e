/*
 * Mirrors the backend project view pane's asynchronous tree into a remote protocol model, and
 * serves that model's expand, navigate, select and drag-and-drop requests. Swing tree model events
 * arrive on the UI thread, where children, indices and leaf flags are read from the async tree
 * model. The bookkeeping then runs on a single-slot background scope: it assigns integer ids,
 * renders each node into a descriptor, and writes it into the protocol items map under its id
 * together with its parent id. The two id maps are the shared state; the root is stored under the
 * null id, and every other node gets an id counting up from 1. Requests from the frontend become
 * jobs on the same scope, which switch to the UI thread whenever they touch the tree model.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.codeWithMe.asContextElement
import com.intellij.codeWithMe.assertClientIdConsistency
import com.intellij.ide.FileSelectInContext
import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.projectView.impl.ProjectViewImpl
import com.intellij.ide.projectView.impl.ProjectViewListener
import com.intellij.ide.projectView.impl.nodes.getVirtualFileForNodeOrItsPSI
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.withUiContext
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.backend.navigation.NavigationRequest
import com.intellij.platform.backend.navigation.NavigationRequests
import com.intellij.platform.ide.navigation.NavigationOptions
import com.intellij.platform.ide.navigation.NavigationService
import com.intellij.platform.util.coroutines.childScope
import com.intellij.psi.PsiElement
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.StructureTreeModel
import com.intellij.ui.tree.TreeVisitor
import com.intellij.util.OpenSourceUtil
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.ui.tree.TreeUtil
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndAction
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndResult
import com.jetbrains.codeWithMe.model.DndEmptyResult
import com.jetbrains.codeWithMe.model.DndFileFromBackendToClientFs
import com.jetbrains.codeWithMe.model.DndFileFromClientFsToBackend
import com.jetbrains.codeWithMe.model.DndItemsInsideSelf
import com.jetbrains.codeWithMe.model.RdColoredFragment
import com.jetbrains.codeWithMe.model.RdProjectViewAsyncPane
import com.jetbrains.codeWithMe.model.RdProjectViewItem
import com.jetbrains.codeWithMe.model.RdProjectViewItemDescriptor
import com.jetbrains.codeWithMe.model.RdProjectViewNavigateByPath
import com.jetbrains.codeWithMe.model.RdProjectViewNavigation
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.util.toRdTask
import com.jetbrains.rd.ide.model.RdDndTargetType
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdSimpleTextAttributes
import com.jetbrains.rd.platform.codeWithMe.util.toModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.threading.SynchronousScheduler
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.vfs.fromModel
import java.io.File
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreePath
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Listens to the async tree model as a TreeModelListener and owns the node-to-id bookkeeping for
 * one client session. Everything registered in init is tied to the given lifetime.
 */
class BackendProjectViewPaneBinding(
  lifetime: Lifetime,
  parentScope: CoroutineScope,
  val session: ClientProjectSession,
  val provider: BackendProjectPaneProvider,
  val model: RdProjectViewAsyncPane
) : TreeModelListener {
  /**
   * Parallelism is limited to 1, so at most one coroutine on this scope runs at a time. The id
   * maps and nextId are therefore touched one step at a time, although coroutines can still
   * interleave at suspension points. The client id element keeps assertClientIdConsistency
   * satisfied in every launched job.
   */
  val scope: CoroutineScope = parentScope.childScope(
    Dispatchers.Default.limitedParallelism(1) + session.clientId.asContextElement(),
    true
  )
  /**
   * Compared by identity-style equality in the listener below, so only updates scheduled for this
   * exact pane invalidate the structure model.
   */
  private val pane: AbstractProjectViewPane = provider.projectViewPane

  /**
   * Must be accessed only from the UI thread, the [asyncTreeModel] getter asserts it
   */
  private val asyncTreeModelField: AsyncTreeModel = provider.createAsyncTreeModel(lifetime)
  private val asyncTreeModel: AsyncTreeModel
    get() {
      ThreadingAssertions.assertEventDispatchThread()
      return asyncTreeModelField
    }

  /**
   * Both directions of the id mapping. The key null is reserved for the root, and a node that is
   * absent from nodeToIdMap has no protocol item at all.
   */
  private val idToNodeMap = hashMapOf<Int?, Any>()
  private val nodeToIdMap = hashMapOf<Any, Int?>()
  /**
   * Ids start at 1 and only grow, so they never collide with the null root id or with the -1 that
   * the expand requests return on failure.
   */
  private var nextId = 1

  /**
   * Invalidating the structure model makes the async model reload. The reload shows up here as
   * tree model events, which rebuild the affected items.
   */
  private val projectViewListener = object : ProjectViewListener {
    // Invalidates the structure model when this pane is scheduled for update
    override fun paneUpdateScheduled(pane: AbstractProjectViewPane) {
      if (pane == this@BackendProjectViewPaneBinding.pane) {
        (asyncTreeModelField.model as StructureTreeModel<*>?)?.invalidateAsync()
      }
    }
  }

  init {
    // The nested disposable ends the subscription when the lifetime terminates.
    session.project.messageBus.connect(lifetime.createNestedDisposable()).subscribe(ProjectViewListener.TOPIC, projectViewListener)
    // Registered on the raw field because init may run where the EDT-asserting getter would fail;
    // removal happens on termination.
    asyncTreeModelField.addTreeModelListener(this)
    lifetime.onTermination {
      asyncTreeModelField.removeTreeModelListener(this)
    }

    // Each handler runs synchronously on the protocol thread, but it only starts a job on scope
    // and hands back its Deferred as an RdTask. The actual work happens off the protocol thread.
    model.expand.set(SynchronousScheduler) { _, id ->
      scope.async { expandByIdSuspending(id) }.toRdTask()
    }
    model.expandByPath.set(SynchronousScheduler) { _, path ->
      scope.async { expandByPathSuspending(path) }.toRdTask()
    }
    model.expandById.set(SynchronousScheduler) { _, path ->
      scope.async { expandByIdSuspending(path) }.toRdTask()
    }
    model.navigate.set(SynchronousScheduler) { _, navigationRequest ->
      scope.async { navigateSuspending(navigationRequest) }.toRdTask()
    }
    model.navigateByPath.set(SynchronousScheduler) { _, navigationRequest ->
      scope.async { navigateByPathSuspending(navigationRequest) }.toRdTask()
    }
    model.dnd.set(SynchronousScheduler) { _, dndRequest ->
      scope.async { dragAndDropSuspending(dndRequest) }.toRdTask()
    }

    // Selections made by the frontend are forwarded to the backend listeners. The backend's own
    // writes, from selectSuspending(visitor), are filtered out here, so a backend selection does
    // not echo back.
    model.selection.advise(lifetime) { id ->
      if ((model.selection as RdProperty<Int?>).isLocalChange) return@advise // Ignore selection set by the backend itself
      scope.launch { selectSuspending(id) }
    }

    // Resolves the requested file and lets the real pane's select-in target pick the node.
    model.select.advise(lifetime) { request ->
      scope.launch { selectFromFrontend(request.fileId, request.filePath, request.requestFocus) }
    }

    // Syncing starts only when the model already has a root. A root that appears later is picked
    // up by treeStructureChanged.
    val root = asyncTreeModel.root
    if (root != null) {
      scope.launch { startSyncingSuspending(root) }
    }
  }

  /**
   * Resolves a protocol id to its underlying AbstractTreeNode. The null id returns the root's
   * node, and an unknown id returns null.
   */
  fun getNodeById(id: Int?): AbstractTreeNode<*>? {
    val tree = idToNodeMap[id] ?: return null
    return getModelNode(tree)
  }

  /**
   * Runs the main visitor and falls back to the backup visitor only when the main one found no
   * node with an id. The backup is not tried when the first search throws.
   */
  fun select(visitor: TreeVisitor, backupVisitor: TreeVisitor?, requestFocus: Boolean): Job {
    return scope.launch {
      val selected = selectSuspending(visitor, requestFocus)
      if (!selected && backupVisitor != null) {
        selectSuspending(backupVisitor, requestFocus)
      }
    }
  }

  /**
   * Returns an already-done callback when the provider cannot build a visitor for the element or
   * file.
   */
  fun select(element: PsiElement?, virtualFile: VirtualFile?, requestFocus: Boolean): ActionCallback {
    val visitor = provider.createSelectVisitor(element, virtualFile)
                  ?: return ActionCallback.DONE

    // The backup search is file-only. It is used only when both a PSI element and a file are given
    // and the registry flag does not disable it.
    val backupVisitor = if (element != null && virtualFile != null && !Registry.`is`("async.project.view.support.extra.select.disabled")) {
      AbstractProjectViewPane.createVisitor(null, virtualFile)
    } else {
      // No file-only second pass: either there is no PSI element or the extra pass is disabled
      null
    }

    // The callback completes when the job finishes: done on success, rejected with the error
    // message otherwise, which includes cancellation.
    val callback = ActionCallback()
    select(visitor, backupVisitor, requestFocus).invokeOnCompletion(callback.asCompletionHandler())
    return callback
  }

  private fun ActionCallback.asCompletionHandler(): (Throwable?) -> Unit {
    return { error ->
      if (error == null) {
        setDone()
      }
      else {
        reject(error.message)
      }
    }
  }

  /**
   * A file id takes precedence over a file path. When neither is given, or neither resolves, a
   * warning is logged and nothing is selected.
   */
  internal suspend fun selectFromFrontend(fileId: RdFileId?, filePath: String?, requestFocus: Boolean) {
    val project = session.project
    val view = ProjectView.getInstance(project) as? ProjectViewImpl
    if (view == null) {
      logger.warn("ProjectViewImpl is not available")
      return
    }
    val pane = provider.projectViewPane
    val target = view.getSelectInTarget(pane.id)
    if (target == null) {
      logger.warn("ProjectViewSelectInTarget is not available")
      return
    }

    val file: VirtualFile? = if (fileId != null) {
      readAction { fileId.fromModel(session.appSession) }
    } else if (filePath != null) {
      // The true flag makes VfsUtil refresh the file system, so a file that is not yet known to
      // the VFS can still be found.
      VfsUtil.findFileByIoFile(File(filePath), true)
    } else {
      null
    }
    if (file == null) {
      logger.warn("Virtual file for $fileId(path=$filePath) is not found")
      return
    }
    val context = FileSelectInContext(project, file)
    // The select-in target works with the real pane, so it is called on the EDT.
    withContext(Dispatchers.EDT) {
      target.selectIn(context, requestFocus)
    }
  }

  /**
   * Returns true only when the visitor finds a node that already has a protocol id. That lets the
   * caller decide whether to try the backup visitor.
   */
  private suspend fun selectSuspending(visitor: TreeVisitor, requestFocus: Boolean): Boolean {
    assertContext { "Select via visitor..." }

    val found = withUiContext { findPath(visitor) }
    logger.trace("Finish selecting")

    val treeNode = found?.lastPathComponent ?: return false // No node found via visitor. No error because backup visitor can be used
    val nodeId = nodeToIdMap[treeNode] ?: return false // Selected node is not found
    logger.trace { "Set selection into protocol model: ${printNode(nodeId)}" }
    // This backend-side set counts as a local change, so the selection advise in init ignores it.
    model.selection.set(nodeId)

    if (requestFocus) {
      // The focus request is forwarded to the frontend only after a successful selection.
      model.activate.fire()
    }

    return true
  }

  /**
   * Unknown ids, and ids whose object is not an AbstractTreeNode, are ignored silently.
   */
  internal suspend fun selectSuspending(nodeId: Int?) {
    assertContext { "Select $nodeId..." }
    val tree = idToNodeMap[nodeId] ?: return
    val modelNode = getModelNode(tree) ?: return
    withUiContext {
      publisher().onModelSelectionChanged(this@BackendProjectViewPaneBinding, modelNode)
    }
  }

  private fun publisher(): BackendProjectViewBindingListener =
    application.messageBus.syncPublisher(BackendProjectViewBindingListener.TOPIC)

  /**
   * Called from init and again when the whole structure changes at the root. Each call
   * re-registers the current root under the null id.
   */
  private suspend fun startSyncingSuspending(root: Any) {
    assertContext { "Start syncing..." }

    idToNodeMap[null] = root
    nodeToIdMap[root] = null

    // Request refresh for the root explicitly.
    expandByIdSuspending(null)
  }

  internal suspend fun expandByIdSuspending(nodeId: Int?) {
    assertContext { "Expand node $nodeId..." }
    val tree = idToNodeMap[nodeId]
    if (tree == null) {
      logger.warn("Can not find node for id $nodeId")
      return
    }

    // Only an empty child list triggers a refresh. When the async model already reports children,
    // nothing is fired from here.
    val childrenCount = withUiContext { asyncTreeModel.getChildCount(tree) }
    if (childrenCount == 0) {
      logger.trace { "Refresh node $nodeId (children collection is empty)" }
      // The update and childrenLoaded signals are fired in that order with the same id, null for
      // the root.
      model.update.fire(nodeId)
      model.childrenLoaded.fire(nodeId)
    }
  }

  /**
   * Returns the protocol id of the node for the file, or -1 when the file, the visitor, the node
   * or its id mapping is missing.
   */
  internal suspend fun expandByIdSuspending(path: RdFileId): Int {
    assertContext { "Expanding project view to the file '$path'..." }

    val file = readAction { path.fromModel(session.appSession) }
    if (file == null) {
      logger.warn("Virtual file for $path is not found")
      return -1
    }

    val found = withUiContext {
      val visitor = provider.createSelectVisitor(file)
      if (visitor == null) {
        logger.warn("Can not create tree visitor for '$file'")
        return@withUiContext null
      }

      // Only the controller also selects the file in the real pane
      if (session.isController) {
        // Selecting in the pane can make the real tree expand and load the path before findPath
        // walks the async model.
        pane.select(null, file, true)
      }

      findPath(visitor)
    }
    // A path found in the tree but not yet mapped to an id still yields -1. The frontend then gets
    // no id for a node it has not received.
    val result = found?.lastPathComponent
    if (result == null) {
      logger.warn("Can not expand tree to '$path' - visitor found no matching items in the model")
      return -1
    }

    val resultId = nodeToIdMap[result]
    if (resultId == null) {
      logger.warn("Can not expand tree to '$path' - missing id mapping")
      return -1
    }

    logger.trace { "Expand tree to '$path': $resultId" }
    return resultId
  }

  /**
   * Same lookup as the RdFileId overload, but starts from an absolute local path and never selects
   * in the real pane.
   */
  internal suspend fun expandByPathSuspending(path: String): Int {
    assertContext { "Expanding project view to the file '$path'..." }

    val file = VfsUtil.findFileByIoFile(File(path), true)
    if (file == null) {
      logger.warn("Virtual file for $path is not found")
      return -1
    }

    val found = withUiContext {
      // The visitor is built inside a write-intent read action on the UI thread. A null visitor
      // ends the lookup with -1.
      val visitor = writeIntentReadAction {
        val v = provider.createSelectVisitor(file)
        if (v == null) {
          logger.warn("Can not create tree visitor for '$file'")
          return@writeIntentReadAction null
        } else {
          return@writeIntentReadAction v
        }
      }

      if (visitor == null)
        return@withUiContext null

      findPath(visitor)
    }
    val result = found?.lastPathComponent
    if (result == null) {
      logger.warn("Can not expand tree to '$path' - visitor found no matching items in the model")
      return -1
    }

    val resultId = nodeToIdMap[result]
    if (resultId == null) {
      logger.warn("Can not expand tree to '$path' - missing id mapping")
      return -1
    }

    logger.trace { "Expand tree to '$path': $resultId" }
    return resultId
  }

  /**
   * Dropped nodes that cannot be mapped back to backend nodes produce an empty result instead of
   * an error.
   */
  internal suspend fun dragAndDropSuspending(dndRequest: AbstractRdProjectViewDndAction): AbstractRdProjectViewDndResult {
    assertThreadAndClientId(dndRequest)

    val source = mapProtocolModelSourceToBackendModel(dndRequest)
                 ?: return DndEmptyResult()

    return withUiContext {
      // This requires the provider to implement BackendProjectPaneDnDSupport; the as cast throws
      // otherwise. A null result from execute becomes an empty result.
      val support = provider as BackendProjectPaneDnDSupport
      val tree = pane.tree
      support.execute(tree, source, dndRequest.actionType, dndRequest.orderType) ?: DndEmptyResult()
    }
  }

  /**
   * Only builds a trace message describing sources and target, then runs the usual thread and
   * client id checks.
   */
  private fun assertThreadAndClientId(dndRequest: AbstractRdProjectViewDndAction) {
    assertContext {
      val sourceFiles = when(dndRequest) {
        is DndItemsInsideSelf -> dndRequest.source.joinToString(",")
        is DndFileFromClientFsToBackend -> dndRequest.remoteFiles.joinToString(",")
        is DndFileFromBackendToClientFs -> dndRequest.source.joinToString(",")
        else -> "Unknown"
      }
      val target = when(dndRequest) {
        is DndItemsInsideSelf -> dndRequest.target
        is DndFileFromClientFsToBackend -> dndRequest.target
        else -> "Unknown"
      }
      "Dnd request: $sourceFiles -> $target..."
    }
  }

  /**
   * Maps each protocol drag kind to its backend request. Returns null when a required source or
   * target id is unknown, or when the action kind is unrecognized.
   */
  private fun mapProtocolModelSourceToBackendModel(dndRequest: AbstractRdProjectViewDndAction): BackendProjectViewDndRequest? {
    return when (dndRequest) {
      is DndItemsInsideSelf -> {
        val source = findRealProjectViewNodesById(dndRequest.source) ?: return null
        val target = findRealProjectViewNodeById(dndRequest.target) ?: return null
        BackendProjectViewDndRequest.TreeNodes(
          source,
          target
        )
      }
      is DndFileFromClientFsToBackend -> {
        val target = findRealProjectViewNodeById(dndRequest.target) ?: return null
        BackendProjectViewDndRequest.FilesInClientFs(
          dndRequest.remoteFiles,
          target
        )
      }
      is DndFileFromBackendToClientFs -> {
        val source = findRealProjectViewNodesById(dndRequest.source) ?: return null
        BackendProjectViewDndRequest.FilesInBackendFs(source)
      }
      else -> null
    }
  }

  /**
   * The containment check comes first because null and absent keys must be told apart. The
   * returned node can still be null when the stored object is not an AbstractTreeNode.
   */
  private fun findRealProjectViewNodeById(id: Int): AbstractTreeNode<*>? {
    if (id !in idToNodeMap) return null
    return getModelNode(idToNodeMap[id]!!)
  }

  /**
   * Unknown ids are dropped. For example, ids [4, 99] with 99 unmapped give just the node for 4.
   * If none resolve, the result is null.
   */
  private fun findRealProjectViewNodesById(ids: List<Int>): List<AbstractTreeNode<*>>? {
    val nodes = ids.mapNotNull { findRealProjectViewNodeById(it) }
    return nodes.takeIf { it.isNotEmpty() }
  }

  /**
   * Unknown ids are skipped; a warning is logged only when none of the ids are known.
   */
  internal suspend fun navigateSuspending(navigationRequest: RdProjectViewNavigation) {
    assertContext { "Navigate to node(s) ${navigationRequest.ids}..." }

    val rawTreeNodes = navigationRequest.ids.mapNotNull { idToNodeMap[it] }
    if (rawTreeNodes.isEmpty()) {
      logger.warn("Can not find node(s) for ids ${navigationRequest.ids}")
      return
    }

    val treeNodes = rawTreeNodes.mapNotNull { getModelNode(it) }
    if (treeNodes.isNotEmpty()) {
      // In the right-split mode each node goes through the navigation service one by one.
      // Otherwise all nodes are opened together on the UI thread.
      if (navigationRequest.openInRightSplit) {
        // Only the first navigated node is opened in the right split
        var openInRightSplit = true
        for (treeNode in treeNodes) {
          val options = NavigationOptions.defaultOptions().openInRightSplit(openInRightSplit)
          // A node that yields no request is skipped before the flag is cleared. The first node
          // that does yield a request is the one opened in the right split.
          val nodeRequest = this.navigationRequest(treeNode) ?: continue
          NavigationService.getInstance(session.project).navigate(nodeRequest, options)
          openInRightSplit = false
        }
      }
      else {
        withUiContext {
          OpenSourceUtil.navigate(navigationRequest.requestFocus, *treeNodes.toTypedArray())
        }
      }
    }
  }

  // Prefers a source request for the node's file, falls back to the node's own request
  private suspend fun navigationRequest(treeNode: AbstractTreeNode<*>): NavigationRequest? {
    // The request is built inside a read action because it reads the node's file and PSI-backed
    // data.
    return readAction {
      (treeNode as? ProjectViewNode<*>)?.virtualFile?.let { virtualFile ->
        NavigationRequests.getInstance().sourceNavigationRequest(session.project, virtualFile, -1, null)
      } ?: treeNode.navigationRequest()
    }
  }

  /**
   * Opens a file given by a local path, after checking that it is visible to this client. Each
   * failed step returns without navigating.
   */
  internal suspend fun navigateByPathSuspending(navigationRequest: RdProjectViewNavigateByPath) {
    assertContext { "Navigate to file by path ${navigationRequest.path}..." }

    // The path is turned into a file URL by plain concatenation, so it is expected to be an
    // absolute local path.
    val virtualFile = VirtualFileManager.getInstance().findFileByUrl("file://" + navigationRequest.path)
    if (virtualFile == null) {
      logger.warn("Cannot find file by path ${navigationRequest.path}")
      return
    }

    // Files the permission manager hides from this client are not opened, even when they exist.
    val isVisible = readAction { ClientPermissionManager.getInstance(session).isVisible(virtualFile) }
    if (!isVisible) {
      logger.warn("File by path ${navigationRequest.path} is not visible for the client")
      return
    }

    val request = readAction {
      NavigationRequests.getInstance().sourceNavigationRequest(session.project, virtualFile, -1, null)
    } ?: return

    val options = NavigationOptions.defaultOptions().requestFocus(navigationRequest.requestFocus)
    NavigationService.getInstance(session.project).navigate(request, options)
  }

  /**
   * Must be called on the EDT, since the asyncTreeModel getter asserts it. It polls every 10 ms
   * until the async model stops processing.
   */
  suspend fun waitTreeModelReady() {
    while (asyncTreeModel.isProcessing) {
      delay(10.milliseconds)
    }
    // Awaiting an empty job on scope makes the caller wait until the single-slot scope gets to run
    // it.
    scope.async { }.await()
  }

  /**
   * One child from a tree event. The index is the event's child index minus one and becomes the
   * descriptor's sortKey; for example, event index 3 gives 2.
   */
  internal class ChildInfo(val child: Any, val index: Int, val isLeaf: Boolean)

  /**
   * The search may expand the async tree. The coroutine resumes with whatever the promise is
   * processed with, which callers treat as not found when it is null.
   */
  private suspend fun findPath(visitor: TreeVisitor): TreePath? = suspendCancellableCoroutine { cont ->
    val promise = asyncTreeModel.accept(visitor, true)
    promise.onProcessed { cont.resume(it) }
  }

  /**
   * Only a structure change at the root is handled, by re-syncing from the root. Changes below the
   * root are only logged.
   */
  override fun treeStructureChanged(e: TreeModelEvent) {
    val tree = asyncTreeModel.root
    val treeNode = e.treePath?.lastPathComponent
    if (treeNode == tree) {
      runFromSwingContext { startSyncingSuspending(tree!!) }
    } else {
      logger.warn("Not implemented event: treeStructureChanged for ${e.treePath?.lastPathComponent}")
    }
  }

  /**
   * Leaf flags and children are read here on the EDT, because the async model allows no other
   * thread. The id bookkeeping then moves to scope.
   */
  override fun treeNodesChanged(e: TreeModelEvent) {
    val tree = e.treePath?.lastPathComponent
    val isLeaf = asyncTreeModel.isLeaf(tree)
    val children = e.childrenWithInfo()
    runFromSwingContext { treeNodesChangedBackground(tree, isLeaf, children) }
  }

  /**
   * Re-renders the parent and every changed child that already has an id. Children without ids,
   * and those presentNode rejects, are left untouched.
   */
  private fun treeNodesChangedBackground(tree: Any?, isLeaf: Boolean, children: List<ChildInfo>) {
    assertContext()
    // Refresh the node itself, its presentation may have changed
    refreshNode(tree, isLeaf)
    iterateOverChildren(tree, children) { _, nodeId ->
      for (child in children) {
        val childId = nodeToIdMap[child.child] ?: continue
        val nodeDescriptor = presentNode(child.child, child.index, child.isLeaf) ?: continue

        logger.trace { "Update child: $childId ${printNode(child.child)} -> $nodeId" }
        // The item is replaced with the changed node's parent id, so a child keeps the parent it
        // is reported under.
        model.items[childId] = RdProjectViewItem(nodeId, nodeDescriptor)
      }
    }
    // Nodes were changed no children were added so there is no need to update parent's children count
    // There remains the need to refresh children for expanded tree nodes
    model.childrenLoaded.fire(tree?.let { nodeToIdMap[it] })
  }

  /**
   * Each inserted child gets a new id and an item under the parent's id. The parent's own
   * expandable flag is updated as well.
   */
  override fun treeNodesInserted(e: TreeModelEvent) {
    val tree = e.treePath?.lastPathComponent
    val isLeaf = asyncTreeModel.isLeaf(tree)
    val children = e.childrenWithInfo()

    runFromSwingContext {
      treeNodesInsertedBackground(tree, isLeaf, children)
    }
  }

  /**
   * Children rejected by presentNode, such as invisible files, get no id. As a result they never
   * appear in the protocol model.
   */
  private fun treeNodesInsertedBackground(tree: Any?, isLeaf: Boolean, children: List<ChildInfo>) {
    assertContext()

    iterateOverChildren(tree, children) { node, nodeId ->
      refreshNodeOnChildrenChange(node, nodeId, isLeaf)
      for (child in children) {
        val nodeDescriptor = presentNode(child.child, child.index, child.isLeaf) ?: continue
        // A re-inserted node drops its old id and gets a fresh one
        nodeToIdMap[child.child]?.let {
          // For example, if the node with id 1 is inserted again while nextId is 3, id 1
          // disappears and the node becomes id 3.
          idToNodeMap.remove(it)
          model.items.remove(it)
        }

        // The id is taken only after the node was presented successfully, so rejected children do
        // not consume ids.
        val childId  = nextId++
        idToNodeMap[childId] = child.child
        nodeToIdMap[child.child] = childId

        logger.trace { "Insert child: $childId ${printNode(child.child)} -> $nodeId" }
        model.items[childId] = RdProjectViewItem(nodeId, nodeDescriptor)
      }
    }
    // There remains the need to refresh children for expanded tree nodes
    model.childrenLoaded.fire(tree?.let { nodeToIdMap[it] })
  }

  /**
   * Removal uses the same EDT snapshot of the event children before its bookkeeping runs on scope.
   */
  override fun treeNodesRemoved(e: TreeModelEvent) {
    val tree = e.treePath?.lastPathComponent
    val isLeaf = asyncTreeModel.isLeaf(tree)
    val children = e.childrenWithInfo()
    runFromSwingContext { treeNodesRemovedBackground(tree, isLeaf, children) }
  }

  /**
   * Drops the ids and items of removed children. The parent's expandable flag is refreshed as
   * well.
   */
  private fun treeNodesRemovedBackground(tree: Any?, isLeaf: Boolean, children: List<ChildInfo>) {
    assertContext()
    iterateOverChildren(tree, children) { node, nodeId ->
      refreshNodeOnChildrenChange(node, nodeId, isLeaf)
      children.forEach { child ->

        val childId = nodeToIdMap[child.child] ?: return@forEach
        val parentId = nodeId

        // Skip children that are registered under another parent in the protocol model
        val modelParentId = model.items[childId]?.parentId
        // A child whose item names a different parent, or any parent while the event's parent is
        // the root, is kept. A child with no item at all is always unmapped.
        if (modelParentId != null) {
          if (parentId == null || modelParentId != parentId) return@forEach
        }

        nodeToIdMap.remove(child.child)
        idToNodeMap.remove(childId)

        logger.trace { "Remove child: $childId ${printNode(child.child)}" }
        model.items.remove(childId)
      }
    }
  }

  /**
   * Does nothing, and fires no update, when the event carries no children. Otherwise it runs the
   * action and then fires an update for the parent.
   */
  private fun iterateOverChildren(tree: Any?, children: List<ChildInfo>, action: (node: Any?, nodeId: Int?) -> Unit) {
    assertContext()
    if (children.isEmpty()) {
      logger.trace { "Skip children updating: ${printNode(tree)}, children is null" }
      return
    }

    // A parent with no id yields null, which is the same id the root uses.
    val nodeId = tree?.let { nodeToIdMap[it] }
    action(tree, nodeId)

    logger.trace { "Refresh $nodeId (children changed)" }
    model.update.fire(nodeId)
  }

  /**
   * Re-renders one already-synced node in place, keeping its parent id and its existing sortKey.
   */
  private fun refreshNode(rawNode: Any?, isLeaf: Boolean) {
    assertContext()

    if (rawNode == null) return
    // Nodes that have no id yet, or no item yet, are not synced and are skipped.
    val nodeId = nodeToIdMap[rawNode] ?: return

    val item = model.items[nodeId] ?: return

    val treeNode = rawNode
    // A null descriptor, for example for a node that became invisible, leaves the old item in
    // place.
    val nodeDescriptor = presentNode(treeNode, item.descriptor.sortKey, isLeaf) ?: return

    logger.trace { "Update self: $nodeId ${printNode(treeNode)}" }
    model.items[nodeId] = RdProjectViewItem(item.parentId, nodeDescriptor)

    logger.trace { "Refresh $nodeId (updated)" }
    model.update.fire(nodeId)
  }

  /**
   * After children are inserted or removed, only the parent's expandable flag is recomputed. All
   * other descriptor fields are copied from the existing item.
   */
  private fun refreshNodeOnChildrenChange(node: Any?, nodeId: Int?, isLeaf: Boolean) {
    assertContext()

    // The root, which has no id, and nodes without an item are skipped.
    if (node == null) return
    if (nodeId == null) return

    val item = model.items[nodeId] ?: return

    // Do not use #presentNode because it will also rebuild colored fragments and icon
    val overriddenDescriptor = RdProjectViewItemDescriptor(
      presentation = item.descriptor.presentation,
      icon = item.descriptor.icon,
      !isLeaf,
      canNavigate = item.descriptor.canNavigate,
      canNavigateToSource = item.descriptor.canNavigateToSource,
      expandOnDoubleClick = item.descriptor.expandOnDoubleClick,
      scope = item.descriptor.scope,
      isDirectory = item.descriptor.isDirectory,
      fileStatus = item.descriptor.fileStatus,
      path = item.descriptor.path,
      sortKey = item.descriptor.sortKey,
      dndTargetType = item.descriptor.dndTargetType
    )

    logger.trace { "Update node because children were changed: $nodeId ${printNode(node)}" }
    // The third constructor argument is the only recomputed value: it is true unless the parent is
    // now a leaf.
    model.items[nodeId] = RdProjectViewItem(item.parentId, overriddenDescriptor)

    // Refresh children counter for the parent node.
    logger.trace { "Refresh ${item.parentId} (children count changed)" }
    // The grandparent is notified too, because its children changed in how they are shown.
    model.update.fire(item.parentId)
  }

  /**
   * Builds the protocol descriptor for one node, or returns null when the node is not an
   * AbstractTreeNode or its file is hidden from the client.
   */
  private fun presentNode(node: Any?, sortKey: Int, isLeaf: Boolean): RdProjectViewItemDescriptor? {
    assertContext()
    val abstractModelNode = getModelNode(node) ?: return null

    // Tries the node's own file or its PSI element's file first, then the provider's lookup.
    var virtualFile = getVirtualFileForNodeOrItsPSI(abstractModelNode)
    if (virtualFile == null) {
      // Explicitly get virtual files for some external non-PSI-based nodes (Maven tree)
      virtualFile = provider.getVirtualFile(abstractModelNode)
    }

    // A node whose virtual file is invisible for the client is skipped or synced without the file
    val isVirtualFileInvisible = runReadActionBlocking {
      // The permission check runs under a read action. A node without any file is never treated as
      // invisible.
      virtualFile != null && !ClientPermissionManager.getInstance(session).isVisible(virtualFile!!)
    }
    // Invisible nodes that the provider still wants synced keep their text and icon. They lose the
    // path and directory flag, and the scope is computed for a null file.
    if (isVirtualFileInvisible) {
      if (provider.shouldSyncExternalNode(abstractModelNode)) {
        logger.debug("Sync invisible node but without virtual file")
        virtualFile = null
      }
      else {
        logger.debug("Skip invisible node: $abstractModelNode")
        return null
      }
    }

    val presentation = abstractModelNode.presentation
    val path = virtualFile?.path
    val isDirectory = virtualFile?.isDirectory == true
    // Every colored fragment is carried over with its tooltip and converted attributes.
    val textFragments = presentation.coloredText.map {
      RdColoredFragment(it.text, it.toolTip, it.attributes.toModel())
    }.toMutableList()
    // With no colored text, a single fragment is built from the presentable text or the empty
    // string, using attributes with all fields unset.
    if (textFragments.isEmpty()) {
      textFragments.add(
        RdColoredFragment(
          presentation.presentableText ?: "",
          presentation.tooltip,
          RdSimpleTextAttributes(null, null, null, 0)
        )
      )
    }

    val fileStatus = abstractModelNode.fileStatus.id
    // The scope is computed only when the provider asks for it; otherwise it stays null.
    val scope = if (provider.shouldProvideScope(abstractModelNode)) {
      runReadActionBlocking { ProjectScopeUtils.getScope(session.project, virtualFile) }
    }
    else null
    val icon = presentation.getIcon(false)?.toModel()
    // Providers without drag-and-drop support report the default target type.
    val dndTargetType = (provider as? BackendProjectPaneDnDSupport)?.getType(abstractModelNode) ?: RdDndTargetType.Default
    val canNavigate = runReadActionBlocking { abstractModelNode.canNavigate() }
    val canNavigateToSource = runReadActionBlocking { abstractModelNode.canNavigateToSource() }
    val expandOnDoubleClick = runReadActionBlocking { abstractModelNode.expandOnDoubleClick() }
    return RdProjectViewItemDescriptor(
      textFragments,
      icon,
      !isLeaf,
      canNavigate,
      canNavigateToSource,
      expandOnDoubleClick,
      scope,
      isDirectory,
      fileStatus,
      path,
      sortKey,
      dndTargetType
    )
  }

  /**
   * Unwraps a tree model object into its AbstractTreeNode, or null if there is none.
   */
  private fun getModelNode(treeNode: Any?): AbstractTreeNode<*>? {
    return TreeUtil.getAbstractTreeNode(treeNode)
  }


  /**
   * Builds trace text only. It prefers the quoted presentable text, falls back to the quoted
   * concatenated colored text, and uses toString for non-model objects.
   */
  private fun printNode(treeNode: Any?): String {
    return if (treeNode == null) "NULL"
    else {
      val modelNode = getModelNode(treeNode) ?: return treeNode.toString()
      val presentation = modelNode.presentation
      presentation.presentableText
        ?.takeIf { it.isNotBlank() }
        ?.let { "\"$it\"" }
      ?: presentation.coloredText.joinToString("") { it.text }.let { "\"$it\"" }
    }
  }

  /**
   * Asserts the caller is on the EDT, then continues the work on the background scope.
   */
  private fun runFromSwingContext(action: suspend () -> Unit) {
    ThreadingAssertions.assertEventDispatchThread()
    scope.launch { action() }
  }

  // Logs the message and checks that the call runs in the background with the session's client id
  private fun assertContext(lazyMessage: (() -> String)? = null) {
    if (lazyMessage != null) {
      logger.trace { lazyMessage() }
    }
    // Every bookkeeping method requires both a background thread and the session's client id;
    // these checks fail otherwise.
    ThreadingAssertions.assertBackgroundThread()
    assertClientIdConsistency(session.clientId, BackendProjectViewPaneBinding::class.java.name)
  }

  /**
   * Must run on the EDT. A null children array gives an empty list, which makes the handlers above
   * skip their child loops.
   */
  private fun TreeModelEvent.childrenWithInfo(): List<ChildInfo> {
    ThreadingAssertions.assertEventDispatchThread()
    return children?.withIndex()?.map {
      // The event's children and childIndices arrays are paired by position.
      ChildInfo(it.value, childIndices[it.index] - 1, asyncTreeModel.isLeaf(it.value))
    }.orEmpty()
  }

  companion object {
    /**
     * Trace messages are built lazily, so they cost nothing unless trace logging is on.
     */
    private val logger = Logger.getInstance(BackendProjectViewPaneBinding::class.java)
  }
}
