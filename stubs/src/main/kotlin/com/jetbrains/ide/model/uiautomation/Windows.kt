// Stand-in for the generated protocol models: dialogs, tool windows, tabs and the client's UI interaction root.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeActionMenu
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeHintCollection
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RectangleModel
import com.jetbrains.rd.ide.model.RdProjectId

enum class DialogModality { MODAL, NON_MODAL }

enum class DialogResult { NONE, OK, CANCEL, CLOSE }

enum class DialogLayoutPersistenceMode { NONE, SIZE, SIZE_AND_POSITION }

data class DialogComponentId(val dialogId: String) : ComponentId()

/** One change the client made to a control of a dialog, addressed by the control's place in the dialog: a click, or the new [value]. */
data class BeControlEvent(val hierarchyControlId: String, val value: String? = null)

class BeEventLog(val componentId: DialogComponentId) : RdBindableBase() {
  val events = bindableChild("events", RdList<BeControlEvent>())
}

class BeDialog(
  val projectId: RdProjectId?,
  val modality: DialogModality,
  val title: String,
  val size: BeControlSize,
  val isResizable: Boolean,
  val margin: BeMargin,
  val eventLog: BeEventLog?,
) : BeControl() {
  val content = bindableChild("content", RdOptionalProperty<BeControl>())
  val buttons = bindableChild("buttons", RdProperty<List<BeButton>>(emptyList()))
  val helpButton = bindableChild("helpButton", RdProperty<BePredefinedBehaviorButton?>(null))
  val acceptButton = bindableChild("acceptButton", RdProperty<BePredefinedBehaviorButton?>(null))
  val cancelButton = bindableChild("cancelButton", RdProperty<BePredefinedBehaviorButton?>(null))
  val result = bindableChild("result", RdOptionalProperty<DialogResult>())
}

class BeTab(val tabName: BeAbstractText, val content: BeControl, val isClosable: Boolean) : RdBindableBase() {
  val isPinned = bindableChild("isPinned", RdProperty(false))
  val hasOccurenceNavigator = bindableChild("hasOccurenceNavigator", RdProperty(false))
  val singleContentSupplier = bindableChild("singleContentSupplier", RdProperty<SingleContentSupplierModel?>(null))
}

data class TabInfoModel(val text: String, val icon: IconModel?)

/** The inner tabs of a tab's content; the client asks to focus one through [requestFocusChange]. */
class SingleContentSupplierTabsModel : RdBindableBase() {
  val tabs = bindableChild("tabs", RdList<TabInfoModel>())
  val selectedTab = bindableChild("selectedTab", RdProperty<TabInfoModel?>(null))
  val requestFocusChange = bindableChild("requestFocusChange", RdCall<TabInfoModel, Unit>())
}

class SingleContentSupplierModel(val toolbarActions: ActionRegistrationModel?, val contentActions: List<ActionRegistrationModel>) : RdBindableBase() {
  val tabsModel = bindableChild("tabsModel", SingleContentSupplierTabsModel())
}

class BeTabbedControl(val placement: BeDock = BeDock.TOP) : BeControl() {
  val tabs = bindableChild("tabs", RdList<BeTab>())
  val selectedIndex = bindableChild("selectedIndex", RdOptionalProperty<Int>())
  /** What the client shows while there are no tabs. */
  val emptyContent = bindableChild("emptyContent", RdProperty<BeEmptyText?>(null))
  /** True while a batch of tab changes is being made; the client may wait for its end. */
  val batchUpdate = bindableChild("batchUpdate", RdProperty(false))
}

enum class BeToolWindowState { Hidden, Active, ActiveAndFocused }

enum class BeToolWindowAnchor { LEFT, TOP, RIGHT, BOTTOM }

class BeToolWindow(
  val name: BeLabel,
  val content: BeTabbedControl,
  val canCloseContent: Boolean,
  val anchor: BeToolWindowAnchor,
  val sideTool: Boolean,
  val projectId: RdProjectId?,
) : RdBindableBase() {
  /** The label shown as the tool window's title. */
  val title: BeLabel get() = name
  val state = bindableChild("state", RdOptionalProperty<BeToolWindowState>())
}

/** What the client shows of the host's UI: open dialogs. */
class UIAutomationInteractionModel : RdExtBase() {
  val activeDialogs = bindableChild("activeDialogs", RdList<BeDialog>())
  val modalCWMDialogs = bindableChild("modalCWMDialogs", RdList<BeDialog>())
  val contextMenu = bindableChild("contextMenu", RdProperty<BeActionMenu?>(null))
  val activePopups = bindableChild("activePopups", RdMap<Int, BeAbstractPopup>())
  val beBalloons = bindableChild("beBalloons", RdMap<Int, BeBalloon>())
  /** Where the client shows hints; set by the client once it can show them. */
  val hintCollection = bindableChild("hintCollection", RdOptionalProperty<BeHintCollection>())
}

fun IProtocol.getUIAutomationInteractionModel(): UIAutomationInteractionModel =
  getOrCreateExtension(UIAutomationInteractionModel::class) { UIAutomationInteractionModel() }

/** Where the client shows a control on its screen. */
class ScreenPositionModel : RdBindableBase() {
  val clientBounds = bindableChild("clientBounds", RdProperty<RectangleModel?>(null))
}

@get:JvmName("screenPositionModelProperty")
val BeControl.screenPositionModel: ScreenPositionModel get() = getScreenPositionModel()

fun BeControl.getScreenPositionModel(): ScreenPositionModel =
  getOrCreateExtension("screenPositionModel", ScreenPositionModel::class) { ScreenPositionModel() }
