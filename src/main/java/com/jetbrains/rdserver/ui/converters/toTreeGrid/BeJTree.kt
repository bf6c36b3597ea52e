/*
 * Mirrors a Swing JTree as a BeTreeGrid so the tree can be shown and driven as a model control.
 * Each converted node becomes a BeTreeGridLine, recorded in treeMap under its TreePath, so Swing
 * events and model events can find the matching line. Selection and expansion flow both ways, and
 * the processing* flags stop a change from echoing back to the side it came from. Children of
 * collapsed nodes are built only on first expansion, with a single spacer line as the placeholder
 * until then. TreeModel events are applied to existing lines through modifyModel, and a full
 * rebuild goes through resetTreeStructure.
 */
package com.jetbrains.rdserver.ui.converters.toTreeGrid

import com.intellij.ide.ActivityTracker
import com.intellij.openapi.application.invokeLater
import com.intellij.ui.ClientProperty
import com.intellij.util.EditSourceOnDoubleClickHandler
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeColumnDefinition
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.ide.model.uiautomation.BeTreeConfiguration
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.BeTreeSelection
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.ChildOffsetSize
import com.jetbrains.ide.model.uiautomation.DoubleClickBehavior
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.ui.bedsl.withActionsFromComponent
import com.jetbrains.rd.ui.bedsl.withPopupHandler
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.spacer
import com.jetbrains.rd.ui.bedsl.dsl.withColor
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rdserver.ui.contextProviders.BeBackendCustomContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.event.TreeSelectionEvent
import javax.swing.event.TreeSelectionListener
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

/**
 * Converter for [JTree]
 */
class BeJTree(
  val tree: JTree,
  val lifetime: Lifetime,
  val trackOptions: TrackOptions,
) {
  /**
   * The grid wrapped with the tree's actions and popup handler. It is assigned at the end of init
   * and is the control handed to the client.
   */
  var beControl: BeControl

  // Children of collapsed nodes are loaded only when the node gets expanded
  private val loadAsync = true

  /**
   * Guards against re-entrant changes between the Swing tree and the model
   */
  private var processingSelectionChange = false

  /**
   * Set while expansion is copied in either direction, so the listener on the other side drops the
   * echoed change.
   */
  private var processingExpandChange = false

  /**
   * Set while modifyModel runs a task. A nested modifyModel call sees it, schedules a full rebuild
   * and skips its own task.
   */
  private var processingModelChange = false

  private val session = trackOptions.session

  /**
   * Keys are the TreePaths of converted nodes only, so children still behind a loading placeholder
   * have no entry. With a hidden root, the root path maps to rootGridLine itself.
   */
  private val treeMap = mutableMapOf<TreePath, BeTreeGridLine>()
  private val beTreeGrid: BeTreeGrid

  /**
   * Invisible top line that is always expanded. It holds either the single visible root line or,
   * with a hidden root, the root's children directly. Its columnElements list stays empty.
   */
  private val rootGridLine = BeTreeGridLine(mutableListOf()).apply {
    isExpanded.value = true
  }

  init {

    // A tree with the edit-source handler installed gets ALWAYS_EXECUTE_SIGNAL, so a double click
    // reaches gridLine.signal and is replayed as a Swing double click.
    var doubleClickBehavior = DoubleClickBehavior.DEFAULT_IDE
    if (ClientProperty.isTrue(tree, EditSourceOnDoubleClickHandler.INSTALLED)) {
      doubleClickBehavior = DoubleClickBehavior.ALWAYS_EXECUTE_SIGNAL
    }

    // One fill-width column with an empty header, single selection, and the tree's visibleRowCount
    // passed through for sizing.
    beTreeGrid = BeTreeGrid(
      rootGridLine,
      BeTreeConfiguration(
        listOf(
          BeColumnDefinition("", BeUnitSize(BeSizingType.Fill))
        ),
        BeTreeSelection.Single,
        false,
        ChildOffsetSize.DEFAULT,
        false,
        false,
        doubleClickBehavior = doubleClickBehavior,
        //Controls children sizing
        visibleRowCount = tree.visibleRowCount
      ),
    )
    // Keeps the selected line scrolled into view. modifyModel turns this off while it restructures
    // lines.
    beTreeGrid.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)

    // Enter pressed on the client is replayed as a synthetic KEY_PRESSED event dispatched to the
    // tree, so the tree's own key bindings handle it.
    beTreeGrid.enter.advise(lifetime) {
      val inputEvent = KeyEvent(tree, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\r')
      KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(tree, inputEvent)
    }

    // A client click becomes one synthetic click at the bounds of the current Swing selection.
    // Nothing is sent when nothing is selected or the path has no bounds.
    beTreeGrid.mouseClicked.advise(lifetime) {
      when {
        tree.selectionPath == null -> return@advise
        else -> {
          val bounds = tree.getPathBounds(tree.selectionPath) ?: return@advise
          ComponentConverterUtil.sendSyntheticClick(tree, 1, bounds)
        }
      }
    }

    // Swing-to-model listeners are attached only while the lifetime is alive and are removed when
    // it ends. If the lifetime has already ended, no listener is added.
    if (trackOptions.componentChangeTrack) {
      val treeSelectionListener = TreeSelectionListener { event -> passSelectionToModel(event) }
      val expandListener = object : TreeExpansionListener {
        override fun treeExpanded(event: TreeExpansionEvent) = passExpansionToModel(event, true)
        override fun treeCollapsed(event: TreeExpansionEvent) = passExpansionToModel(event, false)
      }
      lifetime.bracketIfAlive({
                                tree.addTreeSelectionListener(treeSelectionListener)
                                tree.addTreeExpansionListener(expandListener)
                              }, {
                                tree.removeTreeSelectionListener(treeSelectionListener)
                                tree.removeTreeExpansionListener(expandListener)
                              })
    }

    // The first build happens before any model listener is registered, so early model events find
    // populated lines.
    resetTreeStructure()

    // Re-register the model listener and rebuild the tree whenever the model is replaced
    if (trackOptions.modelChangeTrack) {
      // With a null model at construction, no model tracking is set up, not even for models set
      // later. Each model gets a nested lifetime, and terminating it detaches the old listener. If
      // the new model is null, the old listener is only detached and the lines are not reset.
      tree.model?.run {
        var lifetimeDefinition = lifetime.createNested()
        registerListener(this, lifetimeDefinition)

        ComponentPropertiesTrackerUtil.trackComponentNamedProperty(tree,
                                                                   "model",
                                                                   trackOptions,
                                                                   lifetime) { newValue ->
          lifetimeDefinition.terminate()
          newValue ?: return@trackComponentNamedProperty

          lifetimeDefinition = lifetime.createNested()
          resetTreeStructure()
          registerListener(tree.model, lifetimeDefinition)
        }
      }
    }

    // The popup runs under the feel-lucky interaction marker and with the click point set as popup
    // context for the tree.
    beControl = beTreeGrid.withActionsFromComponent(lifetime, tree).withPopupHandler(lifetime, tree) { x, y, whenNeeded ->
      val feelLuckUiHelper = BackendFeelLuckyUiHelper.getInstance(trackOptions.session)
      feelLuckUiHelper.tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
        tree.withPopupPositionContext(x, y) {
          whenNeeded()
        }
      }
    }
  }

  /**
   * Publishes the component's id and x/y as popup context only while action runs, and clears it in
   * finally even if action throws. If the component has no id in ConverterStorage, action still
   * runs, just without context.
   */
  private fun JComponent.withPopupPositionContext(x: Int,
                                                  y: Int,
                                                  action: () -> Unit) {
    val componentId = ConverterStorage.getComponentId(this, session)
    if (componentId != null) {
      val popupRelativePoint = BePopupRelativePoint(UIElementId(componentId.toString()), x = x, y = y)
      BeBackendCustomContextProvider.setPopupContext(this, BePopupPositionComponentContext(popupRelativePoint))
    }
    try {
      action()
    }
    finally {
      BeBackendCustomContextProvider.setPopupContext(this, null)
    }
  }

  /**
   * The listener is added while modelLifetime is alive and removed when it is terminated, which is
   * how a replaced model stops feeding events.
   */
  private fun registerListener(model: TreeModel, modelLifetime: LifetimeDefinition) {
    val treeModelListener = MyTreeModelListener()
    modelLifetime.bracketIfAlive({ model.addTreeModelListener(treeModelListener) }, { model.removeTreeModelListener(treeModelListener) })
  }

  /**
   * Builds a line, maps it, and recurses through loadNodeChildren. Recursion stops at collapsed
   * nodes. Example: expanded root with expanded A and collapsed B gives lines for A's children,
   * while B gets one spacer child. The change subscriptions use the eternal lifetime, so they live
   * as long as the line object.
   */
  private fun convertTreeModelLevel(node: Any?, treePath: TreePath, loadChildren: Boolean = true): BeTreeGridLine {
    val gridLine = createGridLine(node, treePath)
    treeMap[treePath] = gridLine

    if (trackOptions.modelChangeTrack) {
      // Only later changes are pushed to Swing. The initial values set in createGridLine happen
      // before these subscriptions exist, so they are not echoed.
      gridLine.isSelected.change.adviseNotNull(Lifetime.eternal) { isSelected ->
        passSelectionToSwing(treePath, isSelected)
      }

      gridLine.isExpanded.change.adviseNotNull(Lifetime.eternal) { isExpanded ->
        passExpansionToSwing(treePath, isExpanded)
      }
    }

    if (loadChildren) {
      loadNodeChildren(node, gridLine, treePath)
    }

    return gridLine
  }

  /**
   * Leaves get no children. A collapsed node gets a placeholder and a one-shot subscription that
   * loads the real children on the first true expansion and then unsubscribes by returning true.
   * An expanded node is loaded at once.
   */
  private fun loadNodeChildren(node: Any?, gridLine: BeTreeGridLine, treePath: TreePath) {
    if (tree.model.isLeaf(node)) {
      return
    }

    if (loadAsync && !gridLine.isExpanded.value) {
      gridLine.children.add(createLoadingLine())
      gridLine.isExpanded.adviseUntil(Lifetime.eternal) { expanded ->
        if (expanded) {
          ensureChildrenLoaded(gridLine, treePath)
          return@adviseUntil true
        }
        else return@adviseUntil false
      }
    }
    else {
      reloadNodeChildren(treePath, gridLine)
    }
  }

  /**
   * The line's only column element is a horizontal grid that loadColumnElements fills.
   * updateNodePresentation later refills that same grid in place. Selection and expansion are
   * copied from the Swing tree at creation.
   */
  private fun createGridLine(node: Any?, treePath: TreePath): BeTreeGridLine {
    val grid = horizontalGrid {}
    val columnElements = listOf(grid)

    loadColumnElements(node, treePath, grid)

    val gridLine = BeTreeGridLine(columnElements)
    gridLine.isSelected.set(tree.isPathSelected(treePath))
    gridLine.isExpanded.set(tree.isExpanded(treePath))

    // The client's signal on this line selects the path and replays a double click at its bounds.
    // It does nothing if the path currently has no bounds.
    gridLine.signal.advise(Lifetime.eternal) {
      // Select the line and send a synthetic double click on it
      val bounds = tree.getPathBounds(treePath) ?: return@advise
      tree.selectionPath = treePath
      ComponentConverterUtil.sendSyntheticClick(tree, 2, bounds)
    }
    return gridLine
  }

  /**
   * Renders the node with the tree's own cell renderer, always as unselected, expanded, row 0 and
   * unfocused. It then converts the rendered component with options that track nothing, so the
   * result is a snapshot. Later changes arrive through treeNodesChanged, which calls this again.
   */
  private fun loadColumnElements(
    node: Any?,
    treePath: TreePath,
    grid: BeGrid,
  ) {
    // Grab the renderer for our node.
    val renderer = tree.cellRenderer
    val isLeaf = tree.model.isLeaf(node)

    // Prepare the renderer for an output.
    val component = renderer.getTreeCellRendererComponent(
      tree,            // JTree
      node,                    // value (TreeNode)
      false,                   // isSelected
      true,                    // isExpanded
      isLeaf,                  // isLeaf
      0,                       // row
      false                    // hasFocus — False, because we have no selection
    )

    val treeGridOptions = TrackOptions(
      session,
      componentChangeTrack = false,
      modelChangeTrack = false,
      componentType = BeConversionContext.TREE_GRID
    )
    var control = component.toBeModel(treeGridOptions, lifetime)
    // The renderer background is kept only when it is opaque, explicitly set, and differs from the
    // tree background and both focused selection backgrounds.
    if (component.background != tree.background
        && component.isBackgroundSet
        && component.background != UIUtil.getListSelectionBackground(true)
        && component.background != UIUtil.getTreeSelectionBackground(true)
        && component.isOpaque) {

      control = control.withColor(component.background)
    }

    grid.setElement(control)
  }

  /**
   * The placeholder shape, one line with a single spacer column, is exactly what isNotLoaded looks
   * for.
   */
  private fun createLoadingLine(): BeTreeGridLine {
    return BeTreeGridLine(mutableListOf(spacer()))
  }

  /**
   * True only when there is exactly one child and that child's single column element is a
   * BeSpacer. Real lines hold a horizontal grid, so they never match.
   */
  private fun isNotLoaded(gridLine: BeTreeGridLine) =
    (gridLine.children.singleOrNull() as? BeTreeGridLine).let {
      it?.columnElements?.singleOrNull() is BeSpacer
    }

  /**
   * Only a line still holding the placeholder is filled, so expanding an already loaded node does
   * not rebuild it. The work goes through modifyModel, so autoscroll is paused and the
   * before/after hooks run.
   */
  private fun ensureChildrenLoaded(gridLine: BeTreeGridLine, treePath: TreePath) {
    if (isNotLoaded(gridLine)) {
      modifyModel {
        reloadNodeChildren(treePath, gridLine)
      }
    }
  }

  /**
   * Discards every line and mapping and rebuilds from the model root. A null model or null root
   * leaves the grid empty.
   */
  private fun resetTreeStructure() {
    rootGridLine.children.clear()
    treeMap.clear()

    tree.model?.root?.let { root ->
      val rootPath = TreePath(root)
      if (tree.isRootVisible) {
        rootGridLine.children.add(convertTreeModelLevel(root, rootPath))
      }
      else {
        // If the root is invisible, re-parent nodes to fake root, so it is not rendered
        treeMap[rootPath] = rootGridLine
        reloadNodeChildren(rootPath, rootGridLine)
      }
    }
  }

  /**
   * Children are rebuilt in model order, so grid child i matches model child i. The insert and
   * remove handlers rely on this index alignment.
   */
  private fun reloadNodeChildren(treePath: TreePath, gridLine: BeTreeGridLine) {
    gridLine.children.clear()
    val childrenCount = tree.model.getChildCount(treePath.lastPathComponent)
    for (childIndex in 0 until childrenCount) {
      tree.model.getChild(treePath.lastPathComponent, childIndex).let { childNode ->
        gridLine.children.add(convertTreeModelLevel(childNode, treePath.pathByAddingChild(childNode)))
      }
    }
  }

  /**
   * For each path in the event, added paths become selected and removed paths unselected. Example:
   * moving the selection from A to B gives A false and B true. Paths without a line, such as nodes
   * under an unloaded parent, are logged and skipped.
   */
  private fun passSelectionToModel(event: TreeSelectionEvent) {
    if (processingSelectionChange) {
      return
    }

    processingSelectionChange = true
    try {
      // Iterate over paths and set/unset selection for each of the paths
      // Use treeMap to map all the paths to their gridline nodes
      event.paths.forEachIndexed { i, path ->
        val boundGridLine = treeMap[path]
        if (boundGridLine == null) {
          LOG.info("Could not find BeTreeGridLine for path $path")
          return@forEachIndexed
        }

        boundGridLine.isSelected.set(event.isAddedPath(i))
      }
    }
    finally {
      processingSelectionChange = false
    }
  }

  /**
   * Setting isExpanded to true on a line that still has its placeholder also fires that line's
   * lazy-load subscription. The flag stops passExpansionToSwing from expanding the path again.
   */
  private fun passExpansionToModel(event: TreeExpansionEvent, isExpanded: Boolean) {
    if (processingExpandChange) {
      return
    }

    processingExpandChange = true
    try {
      val path = event.path
      val boundGridLine = treeMap[path]
      if (boundGridLine == null) {
        LOG.info("Could not find BeTreeGridLine for path $path")
        return
      }

      boundGridLine.isExpanded.set(isExpanded)
    }
    finally {
      processingExpandChange = false
    }
  }

  /**
   * The selection flag makes the TreeSelectionEvent fired by this change a no-op in
   * passSelectionToModel. The activity tracker counter is bumped after every change.
   */
  private fun passSelectionToSwing(treePath: TreePath, isSelected: Boolean) {
    if (processingSelectionChange) {
      return
    }

    processingSelectionChange = true
    try {
      if (isSelected) {
        tree.selectionModel.addSelectionPath(treePath)
      }
      else {
        tree.selectionModel.removeSelectionPath(treePath)
      }

      ActivityTracker.getInstance().inc()
    }
    finally {
      processingSelectionChange = false
    }
  }

  /**
   * expandPath and collapsePath fire expansion events, which passExpansionToModel ignores while
   * the flag is set.
   */
  private fun passExpansionToSwing(treePath: TreePath, isExpanded: Boolean) {
    if (processingExpandChange) {
      return
    }

    processingExpandChange = true
    try {
      if (isExpanded) {
        tree.expandPath(treePath)
      }
      else {
        tree.collapsePath(treePath)
      }

      ActivityTracker.getInstance().inc()
    }
    finally {
      processingExpandChange = false
    }
  }

  /**
   * A re-entrant call, for example a model event raised during a lazy load, drops its task and
   * queues a full resetTreeStructure instead. Otherwise the task runs between the before and after
   * hooks with autoscroll set to DO_NOT_AUTOSCROLL. The previous setting is restored even if the
   * task throws, but in that case afterModelChange is not called. An unset autoscroll value is
   * left untouched.
   */
  private inline fun modifyModel(task: () -> Unit) {
    if (processingModelChange) {
      invokeLater { resetTreeStructure() }
    }

    if (processingModelChange) return

    processingModelChange = true
    try {
      trackOptions.beforeModelChange?.invoke()

      val oldSettings = beTreeGrid.configuration.autoScroll.valueOrNull
      oldSettings?.let { beTreeGrid.configuration.autoScroll.set(BeScrollSettings.DO_NOT_AUTOSCROLL) }
      try {
        task()
      }
      finally {
        oldSettings?.let { beTreeGrid.configuration.autoScroll.set(it) }
      }
      trackOptions.afterModelChange?.invoke()
    }
    finally {
      processingModelChange = false
    }
  }

  /**
   * Turns TreeModelEvents into edits on existing lines, each wrapped in modifyModel.
   */
  private inner class MyTreeModelListener : TreeModelListener {
    override fun treeNodesChanged(e: TreeModelEvent) {
      modifyModel {
        when {
          // Change to the root node
          e.childIndices == null -> {
            if (tree.isRootVisible) {
              val node = tree.model.root
              val treePath = TreePath(node)
              updateNodePresentation(node, treePath)
            }
          }
          else -> {
            val parentTreePath = e.treePath
            // Each changed child is looked up by index in the current model and re-rendered in
            // place.
            e.childIndices.forEach { childIndex ->
              val node = tree.model.getChild(parentTreePath.lastPathComponent, childIndex)
              val treePath = parentTreePath.pathByAddingChild(node)
              updateNodePresentation(node, treePath)
            }
            // Refresh the presentation of all ancestors
            updateAllParentNodes(parentTreePath)
          }
        }
      }
    }

    /**
     * Re-rendering into the existing grid keeps the line object, its selection, expansion and
     * children. Unmapped paths are ignored, and so is rootGridLine, because its column list is
     * empty.
     */
    private fun updateNodePresentation(node: Any?, treePath: TreePath) {
      val oldGridLine = treeMap[treePath] ?: return
      val columnElements = oldGridLine.columnElements
      if (columnElements.isEmpty()) return

      // We expect that a single component is present in grid line
      loadColumnElements(node, treePath, columnElements[0] as BeGrid)
    }

    /**
     * Walks from the given path up to the root via parentPath and re-renders each level. A null
     * path does nothing.
     */
    private fun updateAllParentNodes(parentTreePath: TreePath?) {
      var currentParentPath: TreePath? = parentTreePath ?: return
      while (currentParentPath != null) {
        val node = currentParentPath.lastPathComponent
        updateNodePresentation(node, currentParentPath)
        currentParentPath = currentParentPath.parentPath
      }
    }

    /**
     * While the parent still shows its placeholder, no child lines are built and only the
     * expansion flag is synced. Setting it true fires the lazy load, which runs inside this
     * modifyModel and therefore queues a full reset.
     */
    override fun treeNodesInserted(e: TreeModelEvent) {
      modifyModel {
        val parentTreePath = e.treePath
        val parentGridLine = treeMap[parentTreePath] ?: return@modifyModel
        if (isNotLoaded(parentGridLine)) {
          // Just set the correct value of collapsed node state
          val isExpanded = tree.isExpanded(parentTreePath)
          val isExpandedSet = parentGridLine.isExpanded
          if (isExpandedSet.value != isExpanded) {
            isExpandedSet.value = isExpanded
          }
          return@modifyModel
        }

        val node = parentTreePath.lastPathComponent
        // Indices are applied in the order given. For ascending indices each insert position is
        // valid, for example [A, C] with B inserted at 1 becomes [A, B, C].
        e.childIndices.forEach { childIndex ->
          tree.model.getChild(node, childIndex).let { childNode ->
            parentGridLine.children.add(childIndex, convertTreeModelLevel(childNode, parentTreePath.pathByAddingChild(childNode)))
          }
        }

        // Refresh the presentation of all ancestors
        updateAllParentNodes(parentTreePath)
      }
    }

    /**
     * An unloaded parent has only the placeholder, so there is nothing to remove. Mappings for
     * each removed subtree are dropped first, walking whatever children the removed node still
     * reports.
     */
    override fun treeNodesRemoved(e: TreeModelEvent) {
      modifyModel {
        val parentTreePath = e.treePath
        val parentGridLine = treeMap[parentTreePath] ?: return@modifyModel
        if (isNotLoaded(parentGridLine)) return@modifyModel

        e.children.forEach {
          val treePath = parentTreePath.pathByAddingChild(it)
          removeNodeMappingsUnder(it, treePath)
        }
        // Removing from the highest index down keeps the lower indices valid. Example: removing 1
        // and 3 from [A, B, C, D] removes D, then B, leaving [A, C].
        e.childIndices.sortedDescending().forEach {
          parentGridLine.children.removeAt(it)
        }

        // Refresh the presentation of all ancestors
        updateAllParentNodes(parentTreePath)
      }
    }

    override fun treeStructureChanged(e: TreeModelEvent) {
      modifyModel {
        val parentTreePath = e.treePath
        // A null path or a path of length one means the whole tree changed, so everything is
        // rebuilt.
        if (parentTreePath == null || parentTreePath.pathCount == 1) {
          resetTreeStructure()
          return@modifyModel
        }

        val node = parentTreePath.lastPathComponent
        val parentGridLine = treeMap[parentTreePath] ?: return@modifyModel
        // An unloaded parent keeps its placeholder and reads fresh children when it is first
        // expanded.
        if (isNotLoaded(parentGridLine)) return@modifyModel

        // Remove all existing mappings TreePath->GridLine
        val childrenCount = tree.model.getChildCount(node)
        // Stale mappings are cleared using the children the model reports now, then the parent's
        // lines are rebuilt from scratch.
        for (i in 0 until childrenCount) {
          val childNode = tree.model.getChild(node, i)
          val treePath = parentTreePath.pathByAddingChild(childNode)
          removeNodeMappingsUnder(childNode, treePath)
        }

        // reset tree mappings for current gridline
        reloadNodeChildren(parentTreePath, parentGridLine)

        // Refresh the presentation of all ancestors
        updateAllParentNodes(parentTreePath)
      }
    }

    /**
     * Depth-first removal of the path and every descendant path, following the model's current
     * children of each node.
     */
    private fun removeNodeMappingsUnder(childNode: Any?, treePath: TreePath) {
      treeMap.remove(treePath)
      val childrenCount = tree.model.getChildCount(childNode)
      for (i in 0 until childrenCount) {
        val node = tree.model.getChild(childNode, i)
        val childPath = treePath.pathByAddingChild(node)
        removeNodeMappingsUnder(node, childPath)
      }
    }
  }
}
