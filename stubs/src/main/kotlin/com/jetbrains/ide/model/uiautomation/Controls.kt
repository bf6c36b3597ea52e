// Stand-in for the generated protocol models: the UI controls a client shows for the host's Swing components.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.rd.ide.model.RectangleModel
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ide.model.ShortcutModel
import com.jetbrains.rd.ui.bedsl.dsl.plainText

enum class ControlVisibility { Visible, Hidden, Collapsed }

/** The base of every control: the state each one has, whatever it shows. */
abstract class BeControl : RdBindableBase() {
  val controlId = bindableChild("controlId", RdProperty(""))
  val dataId = bindableChild("dataId", RdOptionalProperty<Int>())
  val enabled = bindableChild("enabled", RdProperty(true))
  val focusable = bindableChild("focusable", RdProperty(true))
  val tooltip = bindableChild("tooltip", RdProperty<String?>(null))
  val visible = bindableChild("visible", RdOptionalProperty<ControlVisibility>())
  val focused = bindableChild("focused", RdProperty(false))
  val background = bindableChild("background", RdOptionalProperty<RdColor>())
  val border = bindableChild("border", RdOptionalProperty<BeBorder>())
  val cursor = bindableChild("cursor", RdOptionalProperty<BeCursor>())
  val outerMargin = bindableChild("outerMargin", RdOptionalProperty<BeMargin>())
  val minSize = bindableChild("minSize", RdOptionalProperty<BeControlSizeCustom>())
  val maxSize = bindableChild("maxSize", RdOptionalProperty<BeControlSizeCustom>())
  val preferredSize = bindableChild("preferredSize", RdOptionalProperty<BeControlSizeCustom>())
  val helpTooltip = bindableChild("helpTooltip", RdOptionalProperty<BeHelpTooltip>())
}

/** A tooltip with a title, an optional longer description, shortcut and control (a link) below it. */
class BeHelpTooltip(val title: String, val description: String?, val shortcut: String?, val details: BeControl?) : RdBindableBase()

class BeSpacer : BeControl()

class BeSeparator(val orientation: GridOrientation) : BeControl()

enum class BeFontStyle { PLAIN, BOLD, ITALIC, MONOSPACE }

data class BeGaps(val left: Int, val top: Int, val right: Int, val bottom: Int) {
  companion object {
    val EMPTY = BeGaps(0, 0, 0, 0)
  }
}

class BeTextSettings : RdBindableBase() {
  val gaps = bindableChild("gaps", RdOptionalProperty<BeGaps>())
  val fontStyle = bindableChild("fontStyle", RdOptionalProperty<BeFontStyle>())
}

enum class BeTextHorizontalPosition { LEFT, CENTER, RIGHT, LEADING, TRAILING }

/** A control showing a text (plain or rich), with an optional icon. */
abstract class BeAbstractText(val isAutoWrap: Boolean) : BeControl() {
  val text = bindableChild("text", RichTextProperty())
  val icon = bindableChild("icon", RdProperty<IconModel?>(null))
  val settings = bindableChild("settings", BeTextSettings())
  val horizontalTextPosition = bindableChild("horizontalTextPosition", RdOptionalProperty<BeTextHorizontalPosition>())
  val target = bindableChild("target", RdOptionalProperty<String>())
}

/** The text of a text control; a plain string sets it as unstyled text. */
class RichTextProperty : RdOptionalProperty<RichTextModel>() {
  fun set(text: String) = set(plainText(text))
}

class BeLabel(isAutoWrap: Boolean) : BeAbstractText(isAutoWrap)

class BeRichText(isAutoWrap: Boolean) : BeAbstractText(isAutoWrap)

data class HyperlinkEventModel(val url: String?, val description: String?)

class BeDslLabel(val isAutoWrap: Boolean) : BeControl() {
  val text = bindableChild("text", RdProperty(""))
  val linkClicked = bindableChild("linkClicked", RdSignal<HyperlinkEventModel>())
}

class BeHtmlViewer(val isContentOverridable: Boolean) : BeControl() {
  val text = bindableChild("text", RdProperty(""))
  val cssRules = bindableChild("cssRules", RdProperty<List<String>>(emptyList()))
  val linkClicked = bindableChild("linkClicked", RdSignal<HyperlinkEventModel>())
}

class BeTextPanel : BeControl() {
  val text = bindableChild("text", RdProperty<String?>(null))
  val icon = bindableChild("icon", RdProperty<IconModel?>(null))
}

class BeEmptyText(val text: RichTextModel) : BeControl()

enum class PredefinedType { PROCESS_ICON }

class BeIcon : BeControl() {
  val icon = bindableChild("icon", RdProperty<IconModel?>(null))
}

class BeAnimatedIcon(val name: String, val type: PredefinedType) : BeControl()

/** A click from the client. */
class BeUserAction : RdBindableBase() {
  val click = bindableChild("click", RdSignal<Unit>())
}

enum class BeButtonStyle { DEFAULT, ICON, NO_BORDER }

open class BeButton(val action: BeUserAction, val content: BeAbstractText, val style: BeButtonStyle) : BeControl()

enum class BeCommonBehavior { DIALOG_HELP, DIALOG_ACCEPT_BUTTON }

/** A button the client's dialog gives a part of its own (help, accept); still a button to whatever looks for the buttons. */
class BePredefinedBehaviorButton(content: BeAbstractText, val behavior: BeCommonBehavior, style: BeButtonStyle) : BeButton(BeUserAction(), content, style)

class BeLink(
  val leftText: BeLabel,
  val text: String,
  val rightText: BeLabel,
  val action: BeUserAction,
  val isVisited: Boolean,
  val isExternal: Boolean,
) : BeControl() {
  val icon = bindableChild("icon", RdProperty<IconModel?>(null))
}

class BeCheckbox(val text: BeRichText) : BeControl() {
  val property = bindableChild("property", RdProperty<Boolean?>(null))
}

class BeRadioButton(val text: BeRichText) : BeControl() {
  val property = bindableChild("property", RdProperty<Boolean?>(null))
}

class BeToggleButton(val label: BeControl) : BeControl() {
  val property = bindableChild("property", RdProperty(false))
}

class BeProgress : BeControl() {
  val execute = bindableChild("execute", RdProperty<BeProgressKind?>(null))
}

abstract class BeProgressKind : RdBindableBase()

class IndefiniteProgress : BeProgressKind()

class DefiniteProgress(val minimum: Int?, val maximum: Int?) : BeProgressKind() {
  val fraction = bindableChild("fraction", RdProperty(0.0))
}

enum class ValidationStates { validationPassed, validationWarning, validationError }

data class ValidationResult(val state: ValidationStates)

enum class ValidationStyle { Border, InnerBorder }

/** A control whose value the client may mark as valid or not. */
abstract class BeControlWithValidationOnProperty : BeControl() {
  val validationResult = bindableChild("validationResult", RdOptionalProperty<ValidationResult>())
  val validationStyle = bindableChild("validationStyle", RdOptionalProperty<ValidationStyle>())
}

class BeTextBoxSettings : RdBindableBase() {
  val caret = bindableChild("caret", RdProperty(0))
  val readonly = bindableChild("readonly", RdProperty(false))
}

class BeTextBox(val settings: BeTextBoxSettings) : BeControlWithValidationOnProperty() {
  val text = bindableChild("text", RdProperty(""))
  val placeholder = bindableChild("placeholder", RdProperty(""))
  val leftActions = bindableChild("leftActions", RdOptionalProperty<List<BeControl>>())
  val rightActions = bindableChild("rightActions", RdOptionalProperty<List<BeControl>>())
}

class BeTextArea(val lineWrap: Boolean, val wrapStyleWord: Boolean) : BeControl() {
  val text = bindableChild("text", RdProperty(""))
}

class BeComboBox(val settings: BeTextBoxSettings) : BeControlWithValidationOnProperty() {
  val values = bindableChild("values", RdList<BeControl>())
  val selectedIndex = bindableChild("selectedIndex", RdProperty(-1))
}

class BeEditorComboBox(val editor: BeControl) : BeControlWithValidationOnProperty() {
  val values = bindableChild("values", RdList<BeControl>())
  val selectedIndex = bindableChild("selectedIndex", RdProperty(-1))
}

abstract class BeBorder
data class BeEmptyBorder(val insets: BeMargin = BeMargin(0, 0, 0, 0)) : BeBorder()
data class BeLineBorder(val color: RdColor, val thickness: Int, val rounded: Boolean) : BeBorder()
data class BeMatteBorder(val color: RdColor?, val insets: BeMargin) : BeBorder()
data class BeCompoundBorder(val outside: BeBorder, val inside: BeBorder) : BeBorder()

enum class BeCursor { DEFAULT, TEXT, HAND, WAIT, CROSSHAIR, MOVE, RESIZE_HORIZONTAL, RESIZE_VERTICAL }

enum class BeDock { LEFT, TOP, RIGHT, BOTTOM }

enum class ToolbarStyle { DEFAULT }

class BeToolbar(val content: BeControl, val dock: BeDock, val style: ToolbarStyle) : BeControl() {
  val primaryLeftItems = bindableChild("primaryLeftItems", RdProperty<List<BeControl>>(emptyList()))
  val place = bindableChild("place", RdProperty(""))
}

/** A toolbar button with a text between icons; [doAction] brings the client's bounds of the click. */
abstract class BeToolbarTextButton : BeControl() {
  val text = bindableChild("text", RdProperty<String?>(null))
  val leftIcons = bindableChild("leftIcons", RdList<IconModel>())
  val rightIcons = bindableChild("rightIcons", RdList<IconModel>())
  val doAction = bindableChild("doAction", RdSignal<RectangleModel>())
}

class BeToolbarComboButton : BeToolbarTextButton()

class BeToolbarComboWidget : BeToolbarTextButton() {
  val isExpandable = bindableChild("isExpandable", RdProperty(false))
  val listenersCount = bindableChild("listenersCount", RdProperty(0))
  val doListener = bindableChild("doListener", RdSignal<Unit>())
}

class BeToolbarSplitButton : BeToolbarTextButton() {
  val doExpand = bindableChild("doExpand", RdSignal<RectangleModel>())
}

/** An action of the host shown as a button on the client. */
class BeBackendIdeAction(val action: ActionRegistrationModel, val isWithText: Boolean = false) : BeControl() {
  val customTooltip = bindableChild("customTooltip", RdProperty<BeHelpTooltip?>(null))
}

/** A toolbar of the host's action group, shown from the group's action. */
class BeIdeToolbar(val dock: BeDock, val group: BeBackendIdeAction) : BeControl() {
  val place = bindableChild("place", RdProperty(""))
  val target = bindableChild("target", RdOptionalProperty<String>())
}

data class BeContextAction(val action: ActionRegistrationModel, val shortcuts: List<ShortcutModel>)

/** Wraps a control with the actions its component offers in the context menu and by shortcut. */
class BeContextActionBehavior(val content: BeControl) : BeControl() {
  val actions = bindableChild("actions", RdList<BeContextAction>())
}
