// Stand-in for the IDE platform: the grid layout of the UI DSL: nested grids of cells, each component placed by its constraints.
package com.intellij.ui.dsl.gridLayout

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager2
import javax.swing.JComponent

enum class HorizontalAlign { LEFT, CENTER, RIGHT, FILL }

enum class VerticalAlign { TOP, CENTER, BOTTOM, FILL }

data class UnscaledGaps(val top: Int = 0, val left: Int = 0, val bottom: Int = 0, val right: Int = 0) {
  companion object {
    @JvmField val EMPTY = UnscaledGaps()
  }
}

data class UnscaledGapsX(val left: Int = 0, val right: Int = 0)

data class UnscaledGapsY(val top: Int = 0, val bottom: Int = 0)

/** A grid: which of its columns and rows take extra space, and the gaps around them. */
class Grid {
  val resizableColumns: MutableSet<Int> = mutableSetOf()
  val resizableRows: MutableSet<Int> = mutableSetOf()
  val columnsGaps: MutableList<UnscaledGapsX> = mutableListOf()
  val rowsGaps: MutableList<UnscaledGapsY> = mutableListOf()
}

/** Where a component (or a sub-grid) sits in a grid, and how it is aligned and spaced there. */
data class Constraints(
  val grid: Grid,
  val x: Int,
  val y: Int,
  val width: Int = 1,
  val height: Int = 1,
  val horizontalAlign: HorizontalAlign = HorizontalAlign.LEFT,
  val verticalAlign: VerticalAlign = VerticalAlign.CENTER,
  val baselineAlign: Boolean = false,
  val gaps: UnscaledGaps = UnscaledGaps.EMPTY,
  val visualPaddings: UnscaledGaps = UnscaledGaps.EMPTY,
  val widthGroup: String? = null,
)

class GridLayout : LayoutManager2 {
  val rootGrid = Grid()
  private val componentConstraints = LinkedHashMap<JComponent, Constraints>()
  private val gridConstraints = HashMap<Grid, Constraints>()

  fun getConstraints(component: JComponent): Constraints? = componentConstraints[component]

  fun getConstraints(grid: Grid): Constraints? = gridConstraints[grid]

  /** Adds a grid inside a cell of another grid. */
  fun addLayoutSubGrid(constraints: Constraints): Grid = Grid().also { gridConstraints[it] = constraints }

  override fun addLayoutComponent(comp: Component, constraints: Any?) {
    require(comp is JComponent && constraints is Constraints) { "Constraints expected for $comp: $constraints" }
    componentConstraints[comp] = constraints
  }

  override fun addLayoutComponent(name: String?, comp: Component) = throw IllegalArgumentException("Constraints expected for $comp")

  override fun removeLayoutComponent(comp: Component) {
    componentConstraints.remove(comp)
  }

  /** The root grid's cells stacked: each row as high as its tallest component, each column as wide as its widest. */
  override fun preferredLayoutSize(parent: Container): Dimension {
    val widths = HashMap<Int, Int>()
    val heights = HashMap<Int, Int>()
    for ((component, c) in componentConstraints) {
      // Components of sub-grids add nothing to the size here, unlike the platform's layout.
      if (c.grid !== rootGrid || !component.isVisible) continue
      val size = component.preferredSize
      widths.merge(c.x, size.width / c.width, ::maxOf)
      heights.merge(c.y, size.height / c.height, ::maxOf)
    }
    val insets = parent.insets
    return Dimension(widths.values.sum() + insets.left + insets.right, heights.values.sum() + insets.top + insets.bottom)
  }

  override fun minimumLayoutSize(parent: Container): Dimension = preferredLayoutSize(parent)

  override fun maximumLayoutSize(target: Container): Dimension = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)

  override fun layoutContainer(parent: Container) {
    // Every root-grid cell gets an equal share, and alignment, gaps and sub-grids are ignored; the
    // platform's layout sizes columns by content and honours them.
    val columns = componentConstraints.values.filter { it.grid === rootGrid }.maxOfOrNull { it.x + it.width } ?: return
    val rows = componentConstraints.values.filter { it.grid === rootGrid }.maxOf { it.y + it.height }
    val cellWidth = parent.width / columns
    val cellHeight = parent.height / rows
    for ((component, c) in componentConstraints) {
      if (c.grid === rootGrid) component.setBounds(c.x * cellWidth, c.y * cellHeight, c.width * cellWidth, c.height * cellHeight)
    }
  }

  override fun getLayoutAlignmentX(target: Container): Float = 0f

  override fun getLayoutAlignmentY(target: Container): Float = 0f

  override fun invalidateLayout(target: Container) = Unit
}
