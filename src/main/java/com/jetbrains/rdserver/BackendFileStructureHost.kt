/*
 * Builds the code structure tree for the editor a remote client has selected, publishes it to that
 * client's protocol model, and handles navigation requests coming back from that client. Selection
 * events from MyListener feed selectedEditorFlow, and the frontend's tool window visibility feeds
 * toolWindowVisibleFlow. While the tool window is visible, a structure view is built once per
 * selected editor, and every refreshFlow emission converts its tree into a flat node list that is
 * then sent. Because of collectLatest, a new visibility, selection or refresh value cancels the
 * work still running for the previous one. The id-to-element map sent with the last model turns
 * node ids from navigation requests back into tree elements.
 */
package com.jetbrains.rdserver

import com.intellij.codeInsight.hint.DeclarationRangeUtil
import com.intellij.ide.structureView.SearchableTextProvider
import com.intellij.ide.structureView.ShortTextProvider
import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.structureView.newStructureView.StructureViewComponent
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.vfs.findDocument
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.jetbrains.rd.framework.util.launch
import com.jetbrains.rd.ide.model.CodeStructureTreeModel
import com.jetbrains.rd.ide.model.CodeStructureTreeNode
import com.jetbrains.rd.ide.model.CodeStructureTreeNodesList
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.StructureTimestamp
import com.jetbrains.rd.ide.model.StructureType
import com.jetbrains.rd.ide.model.codeStructureTreeModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.vfs.createDocumentIdFromFile

import it.unimi.dsi.fastutil.ints.Int2ObjectMap
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

open class BackendFileStructureHost(protected val session: ClientProjectSession) : LifetimedService() {
  /**
   * This counter is never reset, so node ids keep growing across rebuilds and two models never
   * share an id.
   */
  private val idCounter = AtomicInteger()
  /**
   * This map is replaced as a whole in sendStructureModelToFrontend. It starts empty, so a
   * navigation request that arrives before the first send does nothing.
   */
  private var currentIdToElementMap: Int2ObjectMap<TreeElement> = Int2ObjectMaps.emptyMap()

  internal val selectedEditorFlow = MutableStateFlow<SelectedEditor?>(null)
  private val toolWindowVisibleFlow = MutableStateFlow(false)
  /**
   * With a replay of one, each new collector, such as the one started after an editor switch, gets
   * the last Unit at once and builds right away. tryEmit never suspends here.
   */
  internal val refreshFlow = MutableSharedFlow<Unit>(1, extraBufferCapacity = 0, onBufferOverflow = BufferOverflow.DROP_LATEST)

  init {
    // This first value is what makes the first refreshFlow collector build once even when no PSI
    // change has happened yet.
    refreshFlow.tryEmit(Unit)
    serviceLifetime.launchOnUi {
      bindWithModel()
    }
    // UNDISPATCHED starts collecting in the calling thread up to the first suspension, so the
    // visibility collector is in place when construction finishes.
    serviceLifetime.launch(start = CoroutineStart.UNDISPATCHED) {
      // structure is only rebuilt while the tool window is visible
      toolWindowVisibleFlow.collectLatest { visible ->
        toolWindowStateChanged(visible)
        // When the tool window is hidden, collectLatest has already cancelled the inner selection
        // and refresh collectors, so nothing is rebuilt.
        if (!visible) return@collectLatest
        selectedEditorFlow.collectLatest { selectedEditor ->
          if (selectedEditor == null) {
            // With no editor selected, an empty model is sent and the frontend tree is cleared.
            sendStructureModelToFrontend(emptyStructureModel())
            return@collectLatest
          }
          // The view is built once per selection, and every later refresh reuses its tree model.
          val viewData = buildStructureViewData(selectedEditor)
          refreshFlow.collectLatest {
            updateStructureOnPsiChanged(viewData, selectedEditor)
          }
        }
      }
    }
  }

  /**
   * This is a subclass hook that receives every visibility value, including the initial false.
   */
  protected open suspend fun toolWindowStateChanged(visible: Boolean) {
  }

  /**
   * Subclasses can override this to change how a refresh turns into a model being sent.
   */
  protected open suspend fun updateStructureOnPsiChanged(viewData: StructureViewData, selectedEditor: SelectedEditor) {
    val model = prepareStructureModel(viewData)
    sendStructureModelToFrontend(model)
  }

  private val model: CodeStructureTreeModel
    get() = session.protocolModel.codeStructureTreeModel

  private fun bindWithModel() {
    // The request carries a node id. An unknown id, or an element that is not Navigatable, is
    // ignored.
    model.navigateTo.advise(serviceLifetime) { navigateTo ->
      (currentIdToElementMap.get(navigateTo.node) as? Navigatable)?.navigate(navigateTo.requestFocus)
    }
    model.toolWindowVisible.advise(serviceLifetime) {
      toolWindowVisibleFlow.tryEmit(it)
    }
    // Every PSI change reported for the project triggers a refresh of the current structure.
    StructureViewComponent.registerPsiListener(session.project, this) {
      refreshFlow.tryEmit(Unit)
    }
  }

  /**
   * Selection changes from the local session are dropped, and only client sessions get a structure
   * host update.
   */
  class MyListener : FileEditorManagerListener {
    override fun selectionChanged(event: FileEditorManagerEvent) {
      val session = ClientSessionsUtil.getCurrentSession(event.manager.project)
      if (session.isLocal) return
      getInstance(session).selectionChanged(event)
    }
  }

  private fun selectionChanged(event: FileEditorManagerEvent) {
    // A SelectedEditor is made only when both the new editor and the new file exist. Otherwise
    // null is emitted, which clears the tree.
    selectedEditorFlow.tryEmit(if (event.newEditor != null && event.newFile != null) SelectedEditor(event.newEditor!!, event.newFile!!) else null)
  }

  internal suspend fun buildStructureViewData(selectedEditor: SelectedEditor): StructureViewData {
    // When there is no builder, viewModel is null. prepareStructureModel then produces an empty
    // node list that still carries a timestamp.
    val builder = getStructureViewBuilder(selectedEditor) ?: return StructureViewData(null, selectedEditor.file)
    val view = builder.createStructureViewSuspend(selectedEditor.editor, session.project)
    return StructureViewData(view.treeModel, selectedEditor.file)
  }

  /**
   * An invalid file yields no builder. The lookup runs under a read action.
   */
  protected open suspend fun getStructureViewBuilder(selectedEditor: SelectedEditor): StructureViewBuilder? = readAction {
    if (!selectedEditor.file.isValid) {
      return@readAction null
    }
    return@readAction StructureViewBuilder.getProvider().getStructureViewBuilder(selectedEditor.file.fileType, selectedEditor.file, session.project)
  }

  internal suspend fun sendStructureModelToFrontend(builtModel: StructureModel) {
    // The map swap and the protocol write both happen on the EDT, so the map stays in step with
    // the nodes that were sent.
    withContext(Dispatchers.EDT) {
      LOG.info( "Sending file structure to frontend")
      currentIdToElementMap = builtModel.idToElementMap
      model.treeNodes.set(builtModel.structureNodesList)
    }
  }

  internal fun emptyStructureModel(): StructureModel {
    val empty = StructureModel(CodeStructureTreeNodesList(StructureType.Full, null, listOf()), Int2ObjectMaps.emptyMap())
    return empty
  }

  /**
   * Nodes are laid out in preorder, and each child list holds indices into nodeList rather than
   * node ids.
   */
  private suspend fun prepareStructureModel(viewData: StructureViewData): StructureModel {
    val idToTreeElement = Int2ObjectOpenHashMap<TreeElement>();

    val nodeList : MutableList<CodeStructureTreeNode> = arrayListOf()
    val root = viewData.viewModel
    if (root != null) {
      try {
        val treeRoot = readAction { root.root }
        convertStructureTree(treeRoot, nodeList, idToTreeElement)
      }
      catch (e: ProcessCanceledException) {
        // A cancelled conversion gives an empty model with no timestamp. The partly filled map is
        // still attached to it.
        val empty = StructureModel(CodeStructureTreeNodesList(StructureType.Full, null, listOf()), idToTreeElement)
        return empty
      }
    }
    val documentId = createDocumentIdFromFile(session.appSession, viewData.file)
    val timestamp = readAction {
      buildStructureTimestamp(viewData.file.findDocument(), documentId)
    }

    return StructureModel(CodeStructureTreeNodesList(StructureType.Full, timestamp, nodeList), idToTreeElement)

  }

  /**
   * Returns null when there is no document, when no synchronizer exists, or when the
   * synchronizer's id differs from the one created for the file.
   */
  private fun buildStructureTimestamp(document: Document?, documentId: RdDocumentId?): StructureTimestamp? {
    if (document == null)
      return null
    val documentHost = BackendDocumentHost.getInstance(session.appSession)

    val synchronizer = documentHost.tryGetSynchronizer(document) ?: return null

    //check that synchronized id from host view still the same as for file view data
    if (synchronizer.documentId != documentId) {
      return null
    }
    return StructureTimestamp(synchronizer.documentId, synchronizer.version)
  }

  /**
   * Returns the position of this node in nodeList. The children list is captured inside the node
   * and filled after the node is added. For example, a root with two leaves becomes positions 0, 1
   * and 2, with root children [1, 2].
   */
  internal suspend fun convertStructureTree(node: TreeElement, nodeList : MutableList<CodeStructureTreeNode>, idToTreeElement : Int2ObjectMap<TreeElement>): Int {
    val children = arrayListOf<Int>()
    // Waiting for committed documents keeps the PSI ranges in line with the document text.
    val protoNewNode = constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      val structureElement = node as? StructureViewTreeElement
      val psiElement = structureElement?.value as? PsiElement
      val declarationRange = psiElement?.let { DeclarationRangeUtil.getPossibleDeclarationAtRange(it)?.toRdTextRange() }
      // The searchable text is split on single spaces. A missing provider gives an empty list.
      val searchableText = (structureElement as? SearchableTextProvider)?.searchableText?.split(" ") ?: emptyList()
      // The short text falls back to the presentable text, and then to an empty string.
      val shortText = (structureElement as? ShortTextProvider)?.shortText ?: node.presentation.presentableText ?: ""

      val textRange = psiElement?.textRange

      // The id comes from the shared counter and is separate from the node's position in the list.
      val idx = idCounter.incrementAndGet()

      // An element without PSI gets -1 offsets and is marked as having no PSI.
      val protoNewNode = CodeStructureTreeNode(idx, children, listOf(), searchableText,
                                               psiElement != null,
                                               textRange?.startOffset ?: -1,
                                               textRange?.startOffset ?: -1,
                                               node.presentation.presentableText ?: "", shortText,
                                               node.presentation.getIcon(false)?.toModel(),
                                               declarationRange, false)

      protoNewNode
    }
    // The position is taken before adding the node, so it equals the node's index in the list.
    val thisIdx = nodeList.size
    nodeList.add(protoNewNode)
    idToTreeElement.put(protoNewNode.id, node)
    // Children are read under a read action and converted depth first, each returning its own
    // position.
    for (child in readAction { node.children }) {
      children.add(
        convertStructureTree(child, nodeList, idToTreeElement)
      )
    }
    return thisIdx
  }

  companion object {
    internal val LOG: Logger = logger<BackendFileStructureHost>()

    /**
     * The project session is cast to ClientSession to look up the service, and the call fails with
     * an error if the service is absent.
     */
    fun getInstance(session: ClientProjectSession): BackendFileStructureHost =
      (session as ClientSession).getService(BackendFileStructureHost::class.java) ?: error("Can't find service for $session")
  }
}
