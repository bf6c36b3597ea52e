// Stand-in for the generated protocol models: popups, balloons and hints a client shows, and where it places them.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal

// Controls, positions, sizes, element ids and dialog results of the UI models
// (com.jetbrains.ide.model.uiautomation) are left out of these models until those models exist.

enum class BeComponentAnchor {
  UNDEFINED, CENTER, TOP_LEFT, TOP_MIDDLE, TOP_RIGHT, LEFT_MIDDLE, RIGHT_MIDDLE, BOTTOM_LEFT, BOTTOM_MIDDLE, BOTTOM_RIGHT
}

/** A point relative to a component: which corner of the component meets which corner of the popup, or an offset. */
data class BePopupRelativePoint(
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

data class BePopupPositionScreenPointContext(val x: Int, val y: Int) : BePopupPositionContext()

data class BePopupPositionComponentContext(val point: BePopupRelativePoint) : BePopupPositionContext()

data class BePopupPositionDirectTransferContext(val luxId: Int, val x: Int, val y: Int) : BePopupPositionContext()

data class BePopupPositionEditorContext(val editorId: TextControlId) : BePopupPositionContext()

data class BePopupPositionEditorAnchorContext(val anchor: BeEditorAnchor, val editorId: TextControlId) : BePopupPositionContext()

data class BePopupPositionEditorGutterContext(val line: Int, val horizontalOffset: Int = 0, val editorId: TextControlId) : BePopupPositionContext()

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
  val stretchToOwnerWidth: Boolean,
  val stretchToOwnerHeight: Boolean,
)

/** What a popup shows. */
abstract class BePopupContent : RdBindableBase()

class DefaultPopupContent : BePopupContent()

data class BeAbstractPopupInputMapItem(val keyCode: Int, val modifiers: Int, val actionName: String)

open class BeListPopupLine(val hasSubstep: Boolean) : RdBindableBase() {
  val isSelected: RdProperty<Boolean> = bindableChild("isSelected", RdProperty(false))
  val isExpanded: RdProperty<Boolean> = bindableChild("isExpanded", RdProperty(false))
  val nextStep: RdOptionalProperty<StepPopupContent> = bindableChild("nextStep", RdOptionalProperty())
  val mnemonicString: RdProperty<String> = bindableChild("mnemonicString", RdProperty(""))
  val signal: RdSignal<Unit> = bindableChild("signal", RdSignal())
}

// The previews of action and intention lines (models of com.jetbrains.ide.model.popups) are left out until those models exist.
class BeActionPopupLine(val action: ActionRegistrationModel, hasSubstep: Boolean) : BeListPopupLine(hasSubstep)

class BeActionWithPreviewPopupLine(val action: ActionRegistrationModel, hasSubstep: Boolean) : BeListPopupLine(hasSubstep)

class BeIntentionPopupLine(hasSubstep: Boolean) : BeListPopupLine(hasSubstep)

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
  val settings: BeAbstractPopupSettings,
  val shouldMeasureShowingTime: Boolean,
) : RdBindableBase() {
  val controlId: RdProperty<String> = bindableChild("controlId", RdProperty(""))
  val dataId: RdOptionalProperty<Int> = bindableChild("dataId", RdOptionalProperty())
  val focusable: RdProperty<Boolean> = bindableChild("focusable", RdProperty(true))
  val context: RdOptionalProperty<BePopupPositionContext> = bindableChild("context", RdOptionalProperty())
  val loaded: RdSignal<Unit> = bindableChild("loaded", RdSignal())
}

class BeBalloon : RdBindableBase() {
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
  val textControlId: TextControlId,
) : RdBindableBase() {
  val actionExecuted: RdSignal<Unit> = bindableChild("actionExecuted", RdSignal())
}

class ActionPopupSession : RdBindableBase() {
  val popupAction: RdProperty<PopupActionModel?> = bindableChild("popupAction", RdProperty(null))
}
