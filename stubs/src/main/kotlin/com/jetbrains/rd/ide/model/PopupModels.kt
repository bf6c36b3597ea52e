// Stand-in for the generated protocol models: popups, balloons and hints a client shows, and where it places them.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.popups.RdIntentionPreviewInfoStringFileType
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BePosition
import com.jetbrains.ide.model.uiautomation.DialogLayoutPersistenceMode
import com.jetbrains.ide.model.uiautomation.DialogModality
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.ide.model.uicontext.UiContext
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal

enum class BeComponentAnchor {
  UNDEFINED, CENTER, TOP_LEFT, TOP_MIDDLE, TOP_RIGHT, LEFT_MIDDLE, RIGHT_MIDDLE, BOTTOM_LEFT, BOTTOM_MIDDLE, BOTTOM_RIGHT
}

/** A point relative to a component: which corner of the component meets which corner of the popup, or an offset. */
data class BePopupRelativePoint(
  val ownerId: UIElementId,
  val componentAnchor: BeComponentAnchor = BeComponentAnchor.UNDEFINED,
  val popupAnchor: BeComponentAnchor = BeComponentAnchor.UNDEFINED,
  val x: Int = 0,
  val y: Int = 0,
)

data class BeEditorAnchor(val line: Int, val column: Int, val leansForward: Boolean)

/** Where the client places a popup. */
abstract class BePopupPositionContext

class BePopupPositionMousePositionContext : BePopupPositionContext()

class BePopupPositionDataContextContext : BePopupPositionContext()

class BePopupPositionFocusContext : BePopupPositionContext()

data class BePopupPositionActiveWindowContext(val projectId: RdProjectId?) : BePopupPositionContext()

data class BePopupPositionScreenPointContext(val x: Int, val y: Int, val position: BePosition? = null) : BePopupPositionContext()

data class BePopupPositionComponentContext(val point: BePopupRelativePoint) : BePopupPositionContext()

data class BePopupPositionDirectTransferContext(val luxId: Int, val x: Int, val y: Int, val position: BePosition?) : BePopupPositionContext()

data class BePopupPositionEditorContext(val editorId: TextControlId, val position: BePosition? = null) : BePopupPositionContext()

data class BePopupPositionEditorAnchorContext(val anchor: BeEditorAnchor, val editorId: TextControlId, val position: BePosition? = null) :
  BePopupPositionContext()

data class BePopupPositionEditorGutterContext(val line: Int, val horizontalOffset: Int = 0, val editorId: TextControlId, val position: BePosition? = null) :
  BePopupPositionContext()

data class BeAbstractPopupSettings(
  val advertiseText: String?,
  val requestFocus: Boolean,
  val persistByDefault: Boolean,
  val movable: Boolean,
  val closeWithEnter: Boolean,
  val cancelWithEscape: Boolean,
  val cancelOnFocusLost: Boolean,
  val cancelOnClickOutside: Boolean,
  val cancelOnOtherWindowOpen: Boolean,
  val ignoreHeaderSizeInPositioning: Boolean,
  val isSpeedSearchAlwaysShown: Boolean,
  val speedSearchDefaultInputText: String?,
  val modality: DialogModality,
  val persistenceMode: DialogLayoutPersistenceMode,
  val stretchToOwnerWidth: Boolean,
  val stretchToOwnerHeight: Boolean,
)

/** What a popup shows. */
abstract class BePopupContent : RdBindableBase()

class DefaultPopupContent(val control: BeControl, val initialSize: BeControlSizeCustom?) : BePopupContent()

data class BeAbstractPopupInputMapItem(val keyCode: Int, val modifiers: Int, val actionName: String)

open class BeListPopupLine(val hasSubstep: Boolean, val columnElements: List<BeControl>) : RdBindableBase() {
  val isSelected: RdProperty<Boolean> = bindableChild("isSelected", RdProperty(false))
  val isExpanded: RdProperty<Boolean> = bindableChild("isExpanded", RdProperty(false))
  val nextStep: RdOptionalProperty<StepPopupContent> = bindableChild("nextStep", RdOptionalProperty())
  val mnemonicString: RdProperty<String> = bindableChild("mnemonicString", RdProperty(""))
  val signal: RdSignal<Unit> = bindableChild("signal", RdSignal())
}

class BeActionPopupLine(val action: ActionRegistrationModel, hasSubstep: Boolean, columnElements: List<BeControl>) :
  BeListPopupLine(hasSubstep, columnElements)

class BeActionWithPreviewPopupLine(val action: ActionRegistrationModel, hasSubstep: Boolean, columnElements: List<BeControl>) :
  BeListPopupLine(hasSubstep, columnElements) {
  val previewItem: RdCall<Unit, RdIntentionPreviewInfoStringFileType> = bindableChild("previewItem", RdCall())
}

class BeIntentionPopupLine(hasSubstep: Boolean, columnElements: List<BeControl>) : BeListPopupLine(hasSubstep, columnElements) {
  val previewItem: RdCall<Unit, RdIntentionPreviewInfoStringFileType> = bindableChild("previewItem", RdCall())
}

open class StepPopupContent(val title: String) : RdBindableBase() {
  val items: RdList<BeListPopupLine> = bindableChild("items", RdList())
  val visibleRowsCount: RdProperty<Int> = bindableChild("visibleRowsCount", RdProperty(0))
  val loaded: RdProperty<Boolean> = bindableChild("loaded", RdProperty(false))
  val isSearchEnabled: RdProperty<Boolean> = bindableChild("isSearchEnabled", RdProperty(false))
  val isMnemonicEnabled: RdProperty<Boolean> = bindableChild("isMnemonicEnabled", RdProperty(false))
}

class ActionStepPopupContent(val place: String, title: String) : StepPopupContent(title)

data class InvokeActionArgs(val actionName: String, val speedSearchActive: Boolean)

class WizardPopupContent(val step: StepPopupContent, val inputMap: List<BeAbstractPopupInputMapItem>) : BePopupContent() {
  val invokeAction: RdSignal<InvokeActionArgs> = bindableChild("invokeAction", RdSignal())
  val selectedValueChanged: RdSignal<Int> = bindableChild("selectedValueChanged", RdSignal())
}

class ActionPopupContent(val step: ActionStepPopupContent) : BePopupContent()

class BeAbstractPopup(
  val protocolId: RdProjectId?,
  val content: BePopupContent,
  val title: BeLabel?,
  val leftToolbar: BeControl,
  val rightToolbar: BeGrid,
  val footer: BeControl,
  val settings: BeAbstractPopupSettings,
  val shouldMeasureShowingTime: Boolean,
) : RdBindableBase() {
  val controlId: RdProperty<String> = bindableChild("controlId", RdProperty(""))
  val dataId: RdOptionalProperty<Int> = bindableChild("dataId", RdOptionalProperty())
  val focusable: RdProperty<Boolean> = bindableChild("focusable", RdProperty(true))
  val context: RdOptionalProperty<BePopupPositionContext> = bindableChild("context", RdOptionalProperty())
  val loaded: RdSignal<Unit> = bindableChild("loaded", RdSignal())
  val result: RdProperty<DialogResult> = bindableChild("result", RdProperty(DialogResult.NONE))
  val minimumSize: RdProperty<BeControlSize?> = bindableChild("minimumSize", RdProperty(null))
  val resize: RdSignal<BeControlSize> = bindableChild("resize", RdSignal())
}

/** How the client shows a balloon: its look, and what hides it. */
data class BeBalloonSettings(
  val title: String?,
  val borderColor: RdColor?,
  val borderInsets: BeMargin?,
  val fillColor: RdColor?,
  val hideOnClickOutside: Boolean,
  val hideOnKeyOutside: Boolean,
  val hideOnFrameResize: Boolean,
  val hideOnLinkClick: Boolean,
  val hideOnAction: Boolean,
  val hideOnCloseClick: Boolean,
  val closeOnClick: Boolean,
  val closeButtonEnabled: Boolean,
  val showCallout: Boolean,
  val calloutShift: Int,
  val positionChangeXShift: Int,
  val positionChangeYShift: Int,
  val fadeoutTime: Long,
  val animationCycle: Int,
  val dialogMode: Boolean,
  val shadow: Boolean,
  val smallVariant: Boolean,
  val topLayer: Boolean,
  val blockClicks: Boolean,
  val requestFocus: Boolean,
)

class BeBalloon(val content: BeControl, val settings: BeBalloonSettings) : RdBindableBase() {
  val context: RdOptionalProperty<BePopupPositionContext> = bindableChild("context", RdOptionalProperty())
  val hideWithResult: RdSignal<Boolean> = bindableChild("hideWithResult", RdSignal())
  val updateLayout: RdSignal<Unit> = bindableChild("updateLayout", RdSignal())
}

data class BeActionMenu(
  val group: ActionRegistrationModel,
  val expandResponse: AsyncActionGroupExpandResponse,
  val place: String,
  val context: BePopupPositionContext?,
)

enum class BeHintDisplayFlags { HideByEscape, HideByAnyKey, HideByOtherHint }

data class HideHintsOptions(val flags: List<BeHintDisplayFlags>, val onlyOne: Boolean)

enum class PopupActionAnchoring { Above }

class PopupActionModel(
  val startOffset: Int,
  val endOffset: Int,
  val anchorOffset: Int,
  val anchoring: PopupActionAnchoring,
  val isFocused: Boolean,
  val text: RichAttributedTextModel,
  val icon: IconModel?,
  /** The client's UI context the action was offered in. */
  val context: UiContext,
  val textControlId: TextControlId,
) : RdBindableBase() {
  val actionExecuted: RdSignal<Unit> = bindableChild("actionExecuted", RdSignal())
}

class ActionPopupSession : RdBindableBase() {
  val popupAction: RdProperty<PopupActionModel?> = bindableChild("popupAction", RdProperty(null))
}
