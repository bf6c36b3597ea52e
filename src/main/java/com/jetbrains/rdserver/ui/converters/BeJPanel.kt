/*
 * Converts a Swing panel's layout manager and child components into a BeControl model tree. The
 * panel-level buildControl dispatches on the layout's type to a per-layout converter. Each
 * converter turns children into model controls through the toBeModel extension, bound to this
 * instance's trackOptions and lifetime, and arranges them in BeGrid, BeMigLayout,
 * BeGridBagLayoutPanel or BeGridLayoutPanel structures. When component change tracking is off, a
 * top-level BeGrid is then simplified. In the tree-grid context, GridBagLayout goes through
 * GridBagLayoutConverter, which builds a sparse row/column matrix; the UI DSL GridLayout uses
 * LoadedGrids to index its nested grids.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.diff.util.SyncHeightComponent.SyncHeightLayout
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.CombinedPopupLayout
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.ui.dsl.gridLayout.Constraints
import com.intellij.ui.dsl.gridLayout.Grid
import com.intellij.uiDesigner.core.GridConstraints
import com.intellij.uiDesigner.core.GridLayoutManager
import com.intellij.util.ui.SingleComponentCenteringLayout
import com.jetbrains.ide.model.uiautomation.BeAlignment
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlWithConstraints
import com.jetbrains.ide.model.uiautomation.BeControlWithGridConstraints
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeGridBagLayoutPanel
import com.jetbrains.ide.model.uiautomation.BeGridElement
import com.jetbrains.ide.model.uiautomation.BeGridLayoutGrid
import com.jetbrains.ide.model.uiautomation.BeGridLayoutPanel
import com.jetbrains.ide.model.uiautomation.BeMarginType
import com.jetbrains.ide.model.uiautomation.BeMigLayout
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.ide.model.uiautomation.GridOrientation
import com.jetbrains.rd.ui.bedsl.dsl.getBeGridElement
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.spacer
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.extensions.withVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.valueOrDefault
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.LayoutManager
import javax.swing.BoxLayout
import javax.swing.GroupLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

/**
 * trackOptions decides whether the top-level result is simplified and which GridBagLayout path is
 * taken; lifetime is handed to every child conversion.
 */
class BeJPanel(val trackOptions: TrackOptions, val lifetime: Lifetime) {
  companion object {
    private val LOG = Logger.getInstance(BeJPanel::class.java)
  }

  /**
   * A panel with a null layout is converted as a FlowLayout, which gives a horizontal linear grid.
   * Post-processing runs only when the result is a BeGrid and componentChangeTrack is false;
   * otherwise the converter's result is returned as is.
   */
  fun buildControl(panel: JPanel): BeControl {
    val layout = panel.layout

    val components = panel.components.asList()
    val parent = buildControl(components, layout ?: FlowLayout())
    val content = if (parent is BeGrid && !trackOptions.componentChangeTrack) {
      // With exactly one child the grid is unwrapped: a hidden child gives a hidden spacer,
      // otherwise the first item's content is returned, or a visible spacer when the grid has no
      // items.
      if (components.size == 1) {
        val singleChild = components[0]
        if (!singleChild.isVisible) {
          return spacer().withVisibility(false)
        }
        return parent.items.valueOrNull?.firstOrNull()?.content ?: spacer().withVisibility(true)
      }
      else {
        // Drops Fit-sized spacers and Fit-sized elements whose visibility is not Visible,
        // including an unset visibility. Example: [Fit spacer, Fill label, Fit hidden button]
        // becomes [Fill label]. Fill-sized elements are always kept.
        val flat = parent.items.valueOrDefault(emptyList()).flatMap { element ->
          when {
            element.content is BeSpacer && element.size.unit == BeSizingType.Fit -> listOf()
            element.content.visible.valueOrNull != ControlVisibility.Visible && element.size.unit == BeSizingType.Fit -> listOf()
            else -> listOf(element)
          }
        }
        // The filtered list replaces the grid's items in place, and the same grid instance is
        // returned.
        parent.items.set(flat)
        parent
      }
    }
    else {
      parent
    }

    return content
  }

  /**
   * Branches are tested top to bottom, so a layout that matches several types takes the first one;
   * VerticalFlowLayout is tested before FlowLayout, and both IntelliJ VerticalLayout classes map
   * to different converters.
   */
  fun buildControl(components: List<Component>, layout: LayoutManager): BeControl = when (layout) {
    is BorderLayout -> borderLayoutToGrid(components, layout)
    is GridBagLayout -> gridBagToGrid(components, layout)
    is BoxLayout -> boxToGrid(components, layout)
    is CardLayout -> cardLayoutToGrid(components, layout)
    is VerticalFlowLayout -> linearLayoutToGrid(components.asSequence(), GridOrientation.Vertical)
    is FlowLayout -> linearLayoutToGrid(components.asSequence(), GridOrientation.Horizontal)
    is com.intellij.ide.plugins.newui.VerticalLayout -> linearLayoutToGrid(components.asSequence(), GridOrientation.Vertical)
    is com.intellij.ide.plugins.newui.HorizontalLayout -> linearLayoutToGrid(components.asSequence(), GridOrientation.Horizontal)
    is com.intellij.ui.components.panels.VerticalLayout -> verticalFlowLayoutToGrid(components, layout)
    is com.intellij.ui.components.panels.HorizontalLayout -> horizontalFlowLayoutToGrid(components.asSequence(), layout)
    is MigLayout -> migLayoutToBeControl(components, layout)
    is GridLayoutManager -> gridLayoutManagerToBeControl(components, layout)
    is GridLayout -> gridLayoutToBeControl(components, layout)
    is com.intellij.ui.dsl.gridLayout.GridLayout -> gridLayoutToBeControl(components, layout)
    is GroupLayout -> groupLayoutToBeControl(components, layout)
    is SyncHeightLayout -> linearLayoutToGrid(components.asSequence(), GridOrientation.Vertical)
    is SingleComponentCenteringLayout -> centerLayoutToGrid(components.asSequence())
    is CombinedPopupLayout -> combinedPopupLayoutToGrid(components, layout)
    else -> {
      // An unknown layout is logged as an error with an exception for the stack trace, but
      // conversion still goes on rather than failing.
      LOG.error(Exception("Improperly converting panel with unknown layout $layout"))
      unknownGridToBeControl(components, layout)
    }
  }

  /**
   * Puts a notice label first and then every child, hidden ones included, in a vertical grid of
   * Fit-sized elements.
   */
  private fun unknownGridToBeControl(components: List<Component>, layout: LayoutManager): BeControl {
    val grid = BeGrid(GridOrientation.Vertical)
    val noticeLabel = JLabel("Unsupported layout: ${layout.javaClass.simpleName}")
    grid.items.set((listOf<Component>(noticeLabel) + components).map { it.toGridElement() })

    return grid
  }

  private fun migLayoutToBeControl(components: List<Component>, layout: MigLayout): BeControl {
    // Only String constraints pass through. null becomes an empty string, and any other object,
    // such as MigLayout's LC, AC or CC objects, is logged at info level and also becomes an empty
    // string.
    fun asStringConstraint(value: Any?): String {
      return when (value) {
        null -> ""
        is String -> value
        else -> {
          LOG.info("Unknown MigLayout constraint: $value (${value.javaClass.name})")
          ""
        }
      }
    }
    val result = BeMigLayout(
      layoutConstraints = asStringConstraint(layout.layoutConstraints),
      colConstraints = asStringConstraint(layout.columnConstraints),
      rowConstraints = asStringConstraint(layout.rowConstraints)
    )
    // Each child, visible or not, keeps its place and is paired with its own component constraint
    // string.
    result.items.set(components.map { component ->
      BeControlWithConstraints(
        constraints = asStringConstraint(layout.getComponentConstraints(component)),
        control = component.toBeModel()
      )
    })
    return result
  }

  private fun verticalFlowLayoutToGrid(components: List<Component>, layout: com.intellij.ui.components.panels.VerticalLayout): BeControl {
    // Children are read from the layout's own components list, not from the list that was passed
    // in.
    return linearLayoutToGrid(layout.components.asSequence(), GridOrientation.Vertical)
  }

  /**
   * Children come from the layout's components() sequence, not from the passed sequence.
   */
  private fun horizontalFlowLayoutToGrid(components: Sequence<Component>, layout: com.intellij.ui.components.panels.HorizontalLayout) =
    linearLayoutToGrid(layout.components(), GridOrientation.Horizontal)

  /**
   * Hidden children are dropped. No children gives a spacer, and one child is returned unwrapped
   * without its Fit element. Two or more children give a grid of Fit-sized elements.
   */
  private fun linearLayoutToGrid(components: Sequence<Component>, orientation: GridOrientation): BeControl {
    val gridElements = components
      .filter { it.isVisible }
      .map { it.toGridElement() }
      .toList()

    return when {
      gridElements.isEmpty() -> BeSpacer()
      gridElements.size == 1 -> gridElements.first().content
      else -> BeGrid(orientation).apply {
        items.set(gridElements)
      }
    }
  }

  /**
   * Unlike linearLayoutToGrid, a single visible child is still wrapped in a grid so that its
   * Center alignment is kept.
   */
  private fun centerLayoutToGrid(components: Sequence<Component>): BeControl {
    val children = components
      .filter { it.isVisible }
      .map { it.toBeModel() }
      .toList()

    if (children.isEmpty()) return BeSpacer()

    return BeGrid(GridOrientation.Vertical).apply {
      items.set(
        children.map { child ->
          child.getBeGridElement(align = BeAlignment.Center)
        }
      )
    }
  }

  /**
   * Every child, hidden ones included, is stacked vertically as a Fit-sized element.
   */
  private fun combinedPopupLayoutToGrid(components: List<Component>, layout: LayoutManager): BeControl {
    return BeGrid(GridOrientation.Vertical).apply {
      items.set(components.map { it.toGridElement() })
    }
  }

  private fun borderLayoutToGrid(components: List<Component>, layout: BorderLayout): BeControl {
    // Collects the component placed at each side; a side whose component is missing or not a
    // JComponent is left out of the map.
    val sides = BORDER_LAYOUT_SIDES.mapNotNull { side ->
      (layout.getLayoutComponent(side) as? JComponent)?.let { component ->
        side to component
      }
    }.toMap()

    val visibleSides = sides.filter { it.value.isVisible }

    // No visible side gives a spacer, and a lone visible CENTER is returned unwrapped with no
    // surrounding grid.
    if (visibleSides.isEmpty()) {
      return BeSpacer()
    }
    if (visibleSides.size == 1 && visibleSides.keys.first().equals(BorderLayout.CENTER)) {
      return visibleSides.values.first().toBeModel()
    }

    // Any nonzero gap turns on default spacing for both grids. Example: hgap 5 and vgap 0 give
    // DefaultIntercellSpacing; only 0 and 0 give None.
    val intercellSpacing = if (layout.vgap == 0 && layout.hgap == 0) BeMarginType.None else BeMarginType.DefaultIntercellSpacing
    // The middle band holds WEST, CENTER and EAST in that order, and only CENTER is given Fill
    // width.
    val horizontalGrid = horizontalGrid(intercellSpacing) {
      visibleSides[BorderLayout.WEST]?.toBeModel()?.let { west ->
        column {
          west
        }
      }
      visibleSides[BorderLayout.CENTER]?.toBeModel()?.let { center ->
        column(BeSizingType.Fill) {
          center
        }
      }
      visibleSides[BorderLayout.EAST]?.toBeModel()?.let { east ->
        column {
          east
        }
      }
    }
    // Without NORTH or SOUTH the middle band is the whole result.
    if (!visibleSides.containsKey(BorderLayout.NORTH) && !visibleSides.containsKey(BorderLayout.SOUTH)) {
      return horizontalGrid
    }
    // NORTH and SOUTH wrap the middle band, which takes the Fill row. When only NORTH or SOUTH is
    // visible, the Fill row still holds the middle grid, which then has no columns.
    return verticalGrid(intercellSpacing) {
      visibleSides[BorderLayout.NORTH]?.toBeModel()?.let { north ->
        row {
          north
        }
      }
      row(BeSizingType.Fill) {
        horizontalGrid
      }
      visibleSides[BorderLayout.SOUTH]?.toBeModel()?.let { south ->
        row {
          south
        }
      }
    }
  }

  private fun cardLayoutToGrid(components: List<Component>, layout: CardLayout): BeControl {
    // Takes the first visible child, which for a CardLayout is the card on show; if none is
    // visible it falls back to the first child, and with no children it gives a spacer.
    val visibleComponent = components.firstOrNull { it.isVisible } ?: components.firstOrNull()
    if (visibleComponent == null) {
      return BeSpacer()
    }
    return visibleComponent.toBeModel()
  }

  private fun gridBagToGrid(components: List<Component>, layout: GridBagLayout): BeControl {
    // Outside the tree-grid context, each child's GridBagConstraints is serialized to JSON with
    // RdConverterRegistry.gson, so the receiving side does the layout; hidden children are
    // included.
    if (trackOptions.conversionSettings.conversionContext == BeConversionContext.TREE_GRID) {
      return gridBagToGridInTree(components, layout)
    }

    val panel = BeGridBagLayoutPanel()
    panel.items.set(components.map {
      BeControlWithConstraints(
        RdConverterRegistry.gson.toJson(layout.getConstraints(it)),
        it.toBeModel()
      )
    })
    return panel
  }

  private fun gridBagToGridInTree(components: List<Component>, layout: GridBagLayout): BeControl {
    // The nearest component above the cell decides whether its height reaches the cell
    fun isCellFilledFromAbove(converter: GridBagLayoutConverter, x: Int, y: Int): Boolean {
      // Example: a component in row 1 with gridheight 3 covers rows 2 and 3. For y = 3 the
      // distance is 2 and 3 > 2, so the cell is filled; for y = 4, 3 > 3 is false. getOrNull
      // handles rows shorter than x.
      for (row in y - 1 downTo 0) {
        val component = converter.grid[row].getOrNull(x) ?: continue
        val height = layout.getConstraints(component).gridheight
        return height == GridBagConstraints.REMAINDER || height > y - row
      }
      return false
    }

    val converter = GridBagLayoutConverter(components, layout)
    // An empty matrix converts to a spacer.
    if (converter.columnCount == 0 || converter.rowCount == 0) return spacer()
    // a single row or a single column is converted into a plain list that keeps alignment
    if (converter.grid.size == 1) {
      // For a single row, empty cells are dropped. For a single column, getColumn already skips
      // rows with no entry at that index.
      return convertGrid(converter.getRow(0).filterNotNull(), GridOrientation.Horizontal)
    }
    if (converter.columnCount == 1) {
      return convertGrid(converter.getColumn(0), GridOrientation.Vertical)
    }

    // Counts the cells from index up to the next occupied item, or to itemsCount when none
    // follows. Example: [A, null, null, B] at index 0 gives 3; [A, null] with itemsCount 4 gives
    // 4, so the span reaches the grid's edge.
    fun getSpan(index: Int, items: List<JComponent?>, itemsCount: Int): Int {
      val nextElementIndex = items.drop(index + 1).indexOfFirst { it != null }
      return when {
        nextElementIndex < 0 -> itemsCount - index
        else -> nextElementIndex + 1
      }
    }

    // getColumnWeight takes the minimum weightx in the column, so a column is "*" only when each
    // of its components has weightx > 0. Example: weights 0.5 and 0 give "auto", and an empty
    // column counts as 1.0 and gives "*".
    return verticalGrid((0 until converter.columnCount).joinToString { column ->
      if (converter.getColumnWeight(column) > 0.0) "*" else "auto"
    }) {
      for (currentRow in 0 until converter.rowCount) {
        // skipCells holds how many of the following cells in this row are already covered by the
        // previous element's column span.
        var skipCells = 0
        var firstElement = true
        val row = converter.getRow(currentRow)
        val rowCount = converter.rowCount
        val columnCount = converter.columnCount
        for ((index, rowItem) in row.withIndex()) {
          // skipCells-- compares first and then decrements. Example: a span of 3 sets skipCells to
          // 2, so the next two empty cells are skipped. An empty cell that is not covered becomes
          // a spacer with weight 0 and fill BOTH, so it never spans.
          val (component, weightX, fill) = if (rowItem == null) {
            when {
              skipCells-- > 0 -> continue // cell covered by the preceding element's column span
              isCellFilledFromAbove(converter, index, currentRow) -> continue // cell covered by an element from above
            }
            Triple(BeSpacer(), 0.0, GridBagConstraints.BOTH)
          }
          else {
            Triple(rowItem.first.toBeModel(), rowItem.second.weightx, rowItem.second.fill)
          }
          val unitSize = if (weightX > 0.0) BeSizingType.Fill else BeSizingType.Fit
          // Only a fill of exactly HORIZONTAL, not BOTH, spans columns, reaching the next occupied
          // cell in the row. Only VERTICAL spans rows, measured down the same column.
          val columnSpan = if (fill == GridBagConstraints.HORIZONTAL) getSpan(index, converter.grid[currentRow], columnCount) else 1
          val rowSpan = if (fill == GridBagConstraints.VERTICAL) getSpan(currentRow, converter.grid.map { it.getOrNull(index) }, rowCount) else 1

          // The value is reset after every emitted cell, so an element that does not span clears
          // any leftover count.
          skipCells = columnSpan - 1
          // The first emitted cell opens the row and the rest are appended to it. A row whose
          // cells are all skipped adds no row at all.
          if (firstElement) {
            firstElement = false
            newRowChild(columnSize = unitSize, columnSpan = columnSpan, rowSpan = rowSpan) { component }
          }
          else {
            existingRowChild(unitSize, columnSpan, rowSpan, false) { component }
          }
        }
      }
    }
  }

  private fun convertGrid(components: List<Pair<JComponent, GridBagConstraints>>, orientation: GridOrientation): BeGrid {
    val grid = BeGrid(orientation)
    val gridElements = mutableListOf<BeGridElement>()
    val horizontal = orientation == GridOrientation.Horizontal
    // fillMain asks whether any element has weight along the grid axis, and fillOrthogonal whether
    // any has weight across it.
    val fillMain = components.any { (if (horizontal) it.second.weightx else it.second.weighty) > 0.0 }
    val fillOrthogonal = components.any { (if (horizontal) it.second.weighty else it.second.weightx) > 0.0 }

    // Without any main-axis weight, Fill spacers are placed at both ends so that the Fit content
    // sits in the middle.
    if (!fillMain) {
      // to center content if no fill weight along the grid axis was provided
      gridElements.add(BeGridElement(BeSpacer(), BeUnitSize(BeSizingType.Fill), BeAlignment.Center))
    }

    components.forEach { (component, constraints) ->
      val unitSize = BeUnitSize(if (horizontal && constraints.weightx > 0.0 || !horizontal && constraints.weighty > 0.0) BeSizingType.Fill else BeSizingType.Fit)
      // && binds tighter than ||, so any anchor other than CENTER gives Stretch on its own.
      // Otherwise Stretch needs a cross-axis weight somewhere and a fill of BOTH or the cross-axis
      // fill. Example in a horizontal grid: weighty > 0 and fill VERTICAL give Stretch, while fill
      // HORIZONTAL with a CENTER anchor gives Center.
      val alignment = if (fillOrthogonal && (constraints.fill == GridBagConstraints.BOTH || (constraints.fill == (if (horizontal) GridBagConstraints.VERTICAL else GridBagConstraints.HORIZONTAL))) || constraints.anchor != GridBagConstraints.CENTER) {
        BeAlignment.Stretch
      }
      else {
        BeAlignment.Center
      }
      gridElements.add(BeGridElement(content = component.toBeModel(), size = unitSize, align = alignment))
    }

    if (!fillMain) {
      // to center content if no fill weight along the grid axis was provided
      gridElements.add(BeGridElement(BeSpacer(), BeUnitSize(BeSizingType.Fill), BeAlignment.Center))
    }

    grid.items.set(gridElements)
    return grid
  }

  private fun boxToGrid(components: List<Component>, layout: BoxLayout): BeControl {
    // LINE_AXIS is treated as horizontal whatever the component orientation, and Y_AXIS and
    // PAGE_AXIS as vertical.
    val orientation = when (layout.axis) {
      BoxLayout.X_AXIS, BoxLayout.LINE_AXIS -> GridOrientation.Horizontal
      else -> GridOrientation.Vertical
    }
    val grid = BeGrid(orientation)
    // Hidden children are dropped, and unlike linearLayoutToGrid a single child stays wrapped in a
    // grid.
    grid.items.set(components.filter { it.isVisible }.map { it.toGridElement() })
    return grid
  }

  private fun gridLayoutManagerToBeControl(components: List<Component>, layout: GridLayoutManager): BeControl {
    var currentRow = -1
    var currentColumn: Int
    // Per-column state: -1 means no component starts in the column, 1 means at least one fills
    // horizontally, and 0 means none does. Once a column is 1 it stays 1. Only a component's start
    // column is marked, not the columns it spans.
    val columnsWithFill = IntArray(layout.columnCount) { -1 }
    val rowsWithFill = IntArray(layout.rowCount) { -1 }

    // Components are grouped by row and put in a sorted map, so rows are emitted in ascending
    // order whatever the order of the components.
    val component2Constraint = components
      .map { it to layout.getConstraintsForComponent(it) }
      .groupBy { it.second.row }
      .toSortedMap()

    // Determine which columns and rows need to auto fill
    for (row in component2Constraint.keys) {
      val list = component2Constraint.getValue(row)
      for (p in list) {
        columnsWithFill[p.second.column] = if (shouldFill(p.second.fill, p.second.hSizePolicy, false)) 1
        else if (columnsWithFill[p.second.column] > 0) columnsWithFill[p.second.column] else 0
      }
      // A row is Fill only when every component in it fills vertically; one Fit component makes
      // the whole row Fit.
      rowsWithFill[row] = if (list.isNotEmpty() && list.all { shouldFill(it.second.fill, it.second.vSizePolicy, true) }) 1 else 0
    }

    currentColumn = 0

    return verticalGrid(columnsWithFill.joinToString { if (it <= 0) "auto" else "*" }) {
      for (list in component2Constraint.values) {
        for (pair in list.sortedBy { p -> p.second.column }) {
          val (component, constraints) = pair
          if (!component.isVisible) continue
          if (component !is JComponent) continue

          // currentRow changes only when a component is emitted, so hidden components or
          // non-JComponents never open a row, and the first emitted component opens the first row
          // because currentRow starts at -1.
          var addRow = constraints.row > currentRow
          if (addRow) {
            currentColumn = 0
          }

          val rowSize = if (rowsWithFill[constraints.row] <= 0) BeSizingType.Fit
          else BeSizingType.Fill

          // A gap before the component is filled with a Fill spacer spanning it. Example:
          // currentColumn 0 and a component at column 2 give a spacer with span 2. When that
          // spacer opens the row, addRow is cleared so that the component is appended to it.
          if (constraints.column > currentColumn) {
            val span = constraints.column - currentColumn
            if (addRow) {
              newRowChild(rowSize, BeSizingType.Fill, span) { spacer() }
              addRow = false
            } else {
              existingRowChild(BeSizingType.Fill, span) { spacer() }
            }
          }

          // A component spanning more than one column always gets Fill width, whatever its fill
          // and policy.
          val horizontalStretch =
            if (constraints.colSpan == 1 && !shouldFill(constraints.fill, constraints.hSizePolicy, false)) BeSizingType.Fit
            else BeSizingType.Fill

          val child = component.toBeModel().withSizeConstraints(constraints)

          if (addRow) {
            newRowChild(rowSize, horizontalStretch, constraints.colSpan, constraints.rowSpan, false) { child }
          } else {
            existingRowChild(horizontalStretch, constraints.colSpan, constraints.rowSpan) { child }
          }

          // Example: a component at column 1 with colSpan 2 leaves currentColumn at 3 for the gap
          // check of the next one.
          currentColumn = constraints.column + constraints.colSpan
          currentRow = constraints.row
        }
      }
    }
  }

  /**
   * Applies preferred, then minimum, then maximum size, each wrapping the result of the previous
   * step. A Dimension is skipped only when both width and height are -1; when just one of them is
   * -1, that -1 is passed on.
   */
  private fun BeControl.withSizeConstraints(constraints: GridConstraints): BeControl {
    var control = this

    fun applyIfNeeded(size: Dimension, action: (Dimension) -> Unit) {
      if ((size.width == -1) &&
          (size.height == -1)) return
      action(size)
    }

    applyIfNeeded(constraints.myPreferredSize) { size ->
      control = control.withPreferredSize(size.width, size.height)
    }
    applyIfNeeded(constraints.myMinimumSize) { size ->
      control = control.withMinSize(size.width, size.height)
    }
    applyIfNeeded(constraints.myMaximumSize) { size ->
      control = control.withMaxSize(size.width, size.height)
    }

    return control
  }

  private fun shouldFill(fill: Int, sizePolicy: Int, isVertical: Boolean): Boolean {
    // Filling needs the CAN_GROW bit in the size policy. Example: a policy with CAN_GROW and
    // FILL_HORIZONTAL fills horizontally but not vertically, and FILL_BOTH fills both ways.
    if ((sizePolicy and GridConstraints.SIZEPOLICY_CAN_GROW) != GridConstraints.SIZEPOLICY_CAN_GROW) return false
    return when (fill) {
      GridConstraints.FILL_NONE -> false
      GridConstraints.FILL_HORIZONTAL -> !isVertical
      GridConstraints.FILL_VERTICAL -> isVertical
      GridConstraints.FILL_BOTH -> true
      else -> false
    }
  }

  private fun gridLayoutToBeControl(components: List<Component>, layout: com.intellij.ui.dsl.gridLayout.GridLayout): BeControl {
    val panel = BeGridLayoutPanel()
    val grids = LoadedGrids(layout)

    // Children that are not JComponents or have no constraints are left out. Each constraint
    // refers to its grid by the index that LoadedGrids gives, and each child is converted in the
    // GRID context.
    panel.items.set(components.mapNotNull {
      if (it !is JComponent) return@mapNotNull null
      val constraints = layout.getConstraints(it) ?: return@mapNotNull null
      BeControlWithGridConstraints(
        constraints = constraints.toBeModel(grids.getOrPutGrid(constraints.grid)),
        control = it.toBeModel(trackOptions, lifetime, BeConversionContext.GRID)
      )
    })

    // The map keeps insertion order, so the position of each grid in this list matches the index
    // returned by getOrPutGrid.
    panel.grids.set(grids.grids.values.toList())

    return panel
  }

  private fun gridLayoutToBeControl(components: List<Component>, layout: GridLayout): BeControl {
    var currentCol = 0

    // Every column is "*". currentCol counts the cells used in the current row, and a new row
    // starts once it reaches layout.columns. Example with 3 columns: components 1 to 3 are
    // appended, and the 4th opens a new row and resets the count to 1. With 0 columns the spec is
    // empty, the first component opens a row and each later one is appended to it.
    return verticalGrid((1..layout.columns).joinToString { "*" }) {
      for (component in components) {
        if (!component.isVisible) continue
        if (component !is JComponent) continue
        if (currentCol == layout.columns) {
          currentCol = 1
          // Each component takes one cell.
          newRowChild(columnSpan = 1) { component.toBeModel() }
        }
        else {
          ++currentCol
          existingRowChild(columnSpan = 1) { component.toBeModel() }
        }
      }
    }
  }

  private fun groupLayoutToBeControl(components: List<Component>, layout: GroupLayout): BeControl {
    // The group structure is not read: all children, hidden ones included, go into one horizontal
    // grid with default spacing.
    val beControls = components.map { component ->
      component.toBeModel() to true
    }
    return horizontalGridOf(BeMarginType.DefaultIntercellSpacing, *beControls.toTypedArray())
  }

  /**
   * Wraps the converted component as a Fit-sized grid element.
   */
  private fun Component.toGridElement() = BeGridElement(toBeModel(), BeUnitSize(BeSizingType.Fit))

  private fun Component.toBeModel() = toBeModel(trackOptions, lifetime)

  /**
   * grid holds rows of columns, with null marking an empty cell; rows may differ in length. Only
   * visible JComponents are placed.
   */
  class GridBagLayoutConverter(components: List<Component>, private val layout: GridBagLayout) {
    val grid = mutableListOf<MutableList<JComponent?>>()

    init {
      var prevX = -1
      var prevY = -1
      components
        .forEach { component ->
          if (!component.isVisible) return@forEach
          if (component !is JComponent) return@forEach
          val constraints = layout.getConstraints(component)
          var curX = constraints.gridx
          var curY = constraints.gridy

          // Relative positions continue from the previously placed component
          if (curX < 0 && (prevY == -1 || prevY == curY || curY < 0)) {
            curX = prevX + 1
            if (curY < 0) curY = maxOf(prevY, 0)
          }
          // A set gridx with RELATIVE gridy stacks below the previous component when the column
          // matches. Example: after (0, 2), gridx 0 gives (0, 3). In a different column the y
          // stays negative and storeComponent clamps it to row 0.
          if (curY < 0 && (prevX == -1 || prevX == curX)) {
            curY = prevY + 1
          }

          storeComponent(curX, curY, component)

          prevX = curX
          prevY = curY
        }
    }

    // Negative coordinates are clamped to 0, and rows and cells are padded on demand. A later
    // component stored in an occupied cell replaces the earlier one.
    private fun storeComponent(x: Int, y: Int, component: JComponent) {
      val columnInx = if (x >= 0) x else 0
      val rowInx = if (y >= 0) y else 0

      while (grid.size <= rowInx) {
        grid.add(mutableListOf())
      }
      val currentRow = grid.get(rowInx)
      while (currentRow.size <= columnInx) {
        currentRow.add(null)
      }

      currentRow[columnInx] = component
    }

    // Both counts are recomputed on each access. columnCount is the length of the longest row, so
    // it covers rows that are shorter.
    val columnCount get() = grid.map { it.size }.maxOrNull() ?: 0
    val rowCount get() = grid.size

    // Empty cells come back as null, and each constraint is read from the layout.
    fun getRow(row: Int): List<Pair<JComponent, GridBagConstraints>?> {
      return grid[row].map { it?.let { c -> c to layout.getConstraints(c) } }
    }

    // Rows without a cell at this index are skipped, so the result may be shorter than rowCount.
    fun getColumn(column: Int): List<Pair<JComponent, GridBagConstraints>> {
      return grid.mapNotNull { it.getOrNull(column) }.map { it to layout.getConstraints(it) }
    }

    // Minimal weightx among the column's components, 1.0 for an empty column
    fun getColumnWeight(column: Int): Double = grid
      .mapNotNull { it.getOrNull(column) }
      .map { layout.getConstraints(it).weightx }.minOrNull() ?: 1.0
  }

  /**
   * Collects the nested UI DSL grids and gives each one an index. The root grid, and any grid
   * without constraints, is given -1 and is not stored.
   */
  private class LoadedGrids(private val layout: com.intellij.ui.dsl.gridLayout.GridLayout) {
    val grids = mutableMapOf<Grid, BeGridLayoutGrid>()

    fun getOrPutGrid(grid: Grid): Int {
      if (grid == layout.rootGrid) {
        return -1
      }
      val constraints = layout.getConstraints(grid) ?: return -1

      // getOrPut builds the value before storing the key, and building it looks up the parent grid
      // first. So for a child C of a non-root grid P, P is stored at index 0 and C at index 1: a
      // parent always comes before its children.
      grids.getOrPut(grid) {
        grid.toBeModel(false, constraints)
      }

      return grids.keys.indexOf(grid)
    }

    /**
     * Row gaps carry only top and bottom margins and column gaps only left and right; the parent
     * is recorded by its grid index.
     */
    fun Grid.toBeModel(isRoot: Boolean, constraints: Constraints): BeGridLayoutGrid =
      BeGridLayoutGrid(
        isRoot = isRoot,
        resizableColumns = resizableColumns.toList(),
        resizableRows = resizableRows.toList(),
        rowsGaps = rowsGaps.map { BeMarginsBuilder.margin(0, it.top, 0, it.bottom) },
        columnsGaps = columnsGaps.map { BeMarginsBuilder.margin(it.left, 0, it.right, 0) },
        parent = constraints.toBeModel(getOrPutGrid(constraints.grid))
      )
  }
}
