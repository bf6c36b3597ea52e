// Stand-in for the protocol library's UI DSL: what a control looks like (color, border, cursor, margin, sizes, help tooltip), and tables of cells.
package com.jetbrains.rd.ui.bedsl.dsl

import com.intellij.ide.HelpTooltip
import com.jetbrains.ide.model.uiautomation.BeAlignment
import com.jetbrains.ide.model.uiautomation.BeBorder
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.BeControlWithGridConstraints
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.uiautomation.BeGridConstraints
import com.jetbrains.ide.model.uiautomation.BeGridLayoutGrid
import com.jetbrains.ide.model.uiautomation.BeGridLayoutPanel
import com.jetbrains.ide.model.uiautomation.BeHelpTooltip
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.rd.platform.colors.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Color

fun <T : BeControl> T.withColor(color: Color): T = apply { background.set(color.toModel()) }

@JvmName("withRdColor")
fun <T : BeControl> T.withColor(color: RdColor): T = apply { background.set(color) }

fun <T : BeControl> T.withBorder(border: BeBorder): T = apply { this.border.set(border) }

fun <T : BeControl> T.withCursor(cursor: BeCursor): T = apply { this.cursor.set(cursor) }

/** Space around the control; the bottom is as the top unless given. */
fun <T : BeControl> T.withMargin(left: Int, top: Int, right: Int, bottom: Int = top): T = apply { outerMargin.set(BeMargin(left, top, right, bottom)) }

fun <T : BeControl> T.withPreferredSize(width: Int, height: Int): T = apply { preferredSize.set(BeControlSizeCustom(width, height)) }

fun <T : BeControl> T.withMinSize(width: Int, height: Int): T = apply { minSize.set(BeControlSizeCustom(width, height)) }

fun <T : BeControl> T.withMaxSize(width: Int, height: Int): T = apply { maxSize.set(BeControlSizeCustom(width, height)) }

/** A tooltip of a title, and below it a description, a shortcut and a control (a link). */
fun <T : BeControl> T.withHelpTooltip(title: String, description: String? = null, shortcut: String? = null, details: BeControl? = null): T =
  apply { helpTooltip.set(BeHelpTooltip(title, description, shortcut, details)) }

fun String.label(icon: IconModel? = null): BeLabel = label(this, icon)

private val NO_MARGIN = BeMargin(0, 0, 0, 0)

/**
 * Fills a table whose columns are given as "auto" (fit) or "*" (take the free width), comma separated. Each cell starts a
 * new row or goes on in the current one, after the cells that spans from rows above cover.
 */
class BeTableBuilder internal constructor(private val columnCount: Int) {
  internal val cells = ArrayList<BeControlWithGridConstraints>()
  internal val fillRows = ArrayList<Int>()
  private val covered = HashSet<Pair<Int, Int>>()
  private var row = -1
  private var column = 0

  fun newRowChild(rowSize: BeSizingType = BeSizingType.Fit, columnSize: BeSizingType = BeSizingType.Fit, columnSpan: Int = 1, rowSpan: Int = 1,
                  fillHeight: Boolean = true, content: () -> BeControl) {
    row++
    column = 0
    if (rowSize == BeSizingType.Fill) fillRows += row
    existingRowChild(columnSize, columnSpan, rowSpan, fillHeight, content)
  }

  fun existingRowChild(columnSize: BeSizingType = BeSizingType.Fit, columnSpan: Int = 1, rowSpan: Int = 1, fillHeight: Boolean = true,
                       content: () -> BeControl) {
    if (row < 0) row = 0
    while ((row to column) in covered) column++
    val width = columnSpan.coerceIn(1, (columnCount - column).coerceAtLeast(1))
    val height = rowSpan.coerceAtLeast(1)
    for (y in row until row + height) for (x in column until column + width) covered += y to x
    val constraints = BeGridConstraints(0, column, row, width, height,
                                        if (columnSize == BeSizingType.Fill) BeAlignment.Stretch else BeAlignment.Left,
                                        if (fillHeight) BeAlignment.Stretch else BeAlignment.Top,
                                        false, NO_MARGIN, NO_MARGIN, null)
    cells += BeControlWithGridConstraints(constraints, content())
    column += width
  }

  internal fun rowCount(): Int = (cells.maxOfOrNull { it.constraints.y + it.constraints.height } ?: 0)
}

fun verticalGrid(columns: String, init: BeTableBuilder.() -> Unit): BeGridLayoutPanel {
  val sizes = columns.split(',').map { it.trim() }.filter { it.isNotEmpty() }
  val builder = BeTableBuilder(sizes.size.coerceAtLeast(1)).apply(init)
  val rows = builder.rowCount()
  val whole = BeGridConstraints(0, 0, 0, sizes.size, rows, BeAlignment.Stretch, BeAlignment.Stretch, false, NO_MARGIN, NO_MARGIN, null)
  return BeGridLayoutPanel().apply {
    grids.set(listOf(BeGridLayoutGrid(true, sizes.indices.filter { sizes[it] == "*" }, builder.fillRows, List(rows) { NO_MARGIN },
                                      List(sizes.size) { NO_MARGIN }, whole)))
    items.set(builder.cells)
  }
}

/** The host's help tooltip as the client shows it. */
@Suppress("UNUSED_PARAMETER")
fun HelpTooltip.toModel(lifetime: Lifetime): BeHelpTooltip = BeHelpTooltip(title.orEmpty(), description, shortcut, null)
