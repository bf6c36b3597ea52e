// Stand-in for the generated protocol models: grids, panels and sizes that lay out UI controls.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal

enum class GridOrientation { Horizontal, Vertical }

enum class BeSizingType { Fit, Fill }

enum class BeAlignment { Default, Left, Center, Right, Top, Bottom, Stretch }

enum class BeMarginType { None, DefaultIntercellSpacing, DefaultDialogMargin }

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

data class BeUnitSize(val unit: BeSizingType)

class BeGridElement(val content: BeControl, val size: BeUnitSize, val align: BeAlignment = BeAlignment.Default) : RdBindableBase() {
  init {
    bindableChild("content", content)
  }
}

/** Controls in a row or a column. */
class BeGrid(val orientation: GridOrientation, val intercellSpacing: BeMarginType = BeMarginType.DefaultIntercellSpacing) : BeControl() {
  val items = bindableChild("items", RdOptionalProperty<List<BeGridElement>>())

  override fun deepClone(): BeGrid = super.deepClone() as BeGrid
}

/** Holds one control, replaced as the host's component changes. */
class BeDynamicControlContainer : BeControl() {
  val content = bindableChild("content", RdOptionalProperty<BeControl>())
}

class BeControlWithConstraints(val constraints: String, val control: BeControl) : RdBindableBase()

class BeMigLayout(val layoutConstraints: String, val colConstraints: String, val rowConstraints: String) : BeControl() {
  val items = bindableChild("items", RdProperty<List<BeControlWithConstraints>>(emptyList()))
}

/** Controls laid out by constraints serialised as JSON. */
class BeGridBagLayoutPanel : BeControl() {
  val items = bindableChild("items", RdProperty<List<BeControlWithConstraints>>(emptyList()))
}

data class BeGridConstraints(
  val gridIndex: Int,
  val x: Int,
  val y: Int,
  val width: Int,
  val height: Int,
  val horizontalAlign: BeAlignment,
  val verticalAlign: BeAlignment,
  val baselineAlign: Boolean,
  val gaps: BeMargin,
  val visualPaddings: BeMargin,
  val widthGroup: String?,
)

data class BeGridLayoutGrid(
  val isRoot: Boolean,
  val resizableColumns: List<Int>,
  val resizableRows: List<Int>,
  val rowsGaps: List<BeMargin>,
  val columnsGaps: List<BeMargin>,
  val parent: BeGridConstraints,
)

class BeControlWithGridConstraints(val constraints: BeGridConstraints, val control: BeControl) : RdBindableBase()

/** Controls on nested grids; a constraint's grid index points into [grids] (-1 for the root grid). */
class BeGridLayoutPanel : BeControl() {
  val items = bindableChild("items", RdProperty<List<BeControlWithGridConstraints>>(emptyList()))
  val grids = bindableChild("grids", RdProperty<List<BeGridLayoutGrid>>(emptyList()))
}

enum class BeControlSizeType { FIT_TO_CONTENT }

data class BeSize(val type: BeControlSizeType, val value: Int)

abstract class BeControlSize

data class BeControlSizeCustom(val width: Int, val height: Int) : BeControlSize()

data class BeControlSizePredefined(val width: BeSize, val height: BeSize) : BeControlSize()

data class BeControlSizeProportional(val type: BeControlSizeType, val proportion: Float) : BeControlSize()

enum class BeScrollbarPolicy { NONE, HORIZONTAL, VERTICAL, BOTH }

class BeScrollablePanel(val scrollbarPolicy: BeScrollbarPolicy, val size: BeControlSize, val content: BeControl) : BeControl()

enum class BeTreeSelection { Single, Multi }

enum class ChildOffsetSize { DEFAULT }

enum class BeShowBorders { Default, None }

enum class DoubleClickBehavior { DEFAULT_IDE, ALWAYS_EXECUTE_SIGNAL }

enum class BeScrollSettings { DO_NOT_AUTOSCROLL, AUTOSCROLL_TO_SELECTION }

data class BeColumnDefinition(val header: String, val size: BeUnitSize)

class BeTreeConfiguration(
  val columns: List<BeColumnDefinition>,
  val selection: BeTreeSelection,
  val showHeader: Boolean,
  val childOffsetSize: ChildOffsetSize,
  val isFlat: Boolean,
  val showRoot: Boolean,
  val showBorders: BeShowBorders = BeShowBorders.Default,
  val doubleClickBehavior: DoubleClickBehavior = DoubleClickBehavior.DEFAULT_IDE,
  val visibleRowCount: Int = -1,
  val rowCount: Int = -1,
) : RdBindableBase() {
  val autoScroll = bindableChild("autoScroll", RdOptionalProperty<BeScrollSettings>())
  val selectOnMouseOver = bindableChild("selectOnMouseOver", RdProperty(false))
  val infiniteCycleScroll = bindableChild("infiniteCycleScroll", RdProperty(false))
}

/** A row of a tree grid: its cells and its child rows. */
class BeTreeGridLine(val columnElements: List<BeControl>) : RdBindableBase() {
  val children = bindableChild("children", RdList<BeTreeGridLine>())
  val isSelected = bindableChild("isSelected", RdProperty(false))
  val isExpanded = bindableChild("isExpanded", RdProperty(false))
  val signal = bindableChild("signal", RdSignal<Unit>())
}

/** A list, table or tree; [fakeRoot] is the invisible line holding the top rows. */
class BeTreeGrid(val fakeRoot: BeTreeGridLine, val configuration: BeTreeConfiguration) : BeControl() {
  val enter = bindableChild("enter", RdSignal<Unit>())
  val mouseClicked = bindableChild("mouseClicked", RdSignal<Unit>())
}
