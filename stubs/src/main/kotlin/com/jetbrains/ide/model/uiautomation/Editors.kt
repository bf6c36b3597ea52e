// Stand-in for the generated protocol models: editors, editor fields and consoles as UI controls.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.ide.model.RichAttributedTextModel
import com.jetbrains.rd.ide.model.TextControlId

data class BeIdeaEditorSettings(
  val additionalColumnsCount: Int,
  val additionalLinesCount: Int,
  val rightMargin: Int,
  val lineCursorWidth: Int,
  val isCaretRowShown: Boolean,
  val isFoldingOutlineShown: Boolean,
  val isIndentGuidesShown: Boolean,
  val isLineMarkerAreaShown: Boolean,
  val isLineNumbersShown: Boolean,
  val isUseSoftWraps: Boolean,
  val isWhitespacesShown: Boolean,
  val isPaintGutterBackground: Boolean,
  val isShowingSpecialChars: Boolean,
  val isOneLineMode: Boolean,
  val isRightMarginShown: Boolean,
  val isVirtualSpace: Boolean,
  val isWheelFontChangeEnabled: Boolean,
  val isAdditionalPageAtBottom: Boolean,
  val hasHorizontalScrollbar: Boolean,
  val hasVerticalScrollbar: Boolean,
)

enum class BeKeyEventType { Typed, Pressed, Released }

data class BeKeyEvent(val type: BeKeyEventType, val modifiers: Int, val keyCode: Int, val keyChar: Char, val keyLocation: Int)

class BeEditorScrollPaneCustomization : RdBindableBase() {
  val verticalLeadingComponent = bindableChild("verticalLeadingComponent", RdOptionalProperty<BeControl>())
}

data class BeConsolePrompt(val mainPrompt: String, val indentPrompt: String, val attributesKey: String?)

class BeConsole(val history: BeControl, val command: BeControl) : BeControl() {
  val prompt = bindableChild("prompt", RdOptionalProperty<BeConsolePrompt>())
}

/** A host editor bound to a text control the client shows. */
class BeEditorImpl(val editorId: TextControlId) : BeControl() {
  val settings = bindableChild("settings", RdOptionalProperty<BeIdeaEditorSettings>())
  val contextMenuGroupId = bindableChild("contextMenuGroupId", RdProperty<String?>(null))
  val scrollPaneCustomization = bindableChild("scrollPaneCustomization", RdProperty<BeEditorScrollPaneCustomization?>(null))
  val transferAllKeyEvents = bindableChild("transferAllKeyEvents", RdProperty(false))
  val keyEvent = bindableChild("keyEvent", RdSignal<BeKeyEvent>())
}

class BeEditorTextField(val isViewer: Boolean, val isMultiline: Boolean, val shouldHaveBorder: Boolean = true) : BeControl() {
  val editor = bindableChild("editor", RdOptionalProperty<BeEditorImpl>())
}

class BeConsoleViewImpl(val editorId: TextControlId) : BeControl()

class BeEditorText : RdBindableBase() {
  val text = bindableChild("text", RdOptionalProperty<RichAttributedTextModel>())
}

/** A small editor whose text the host sends with its highlighting. */
class BeEditor : BeControl() {
  val text = bindableChild("text", BeEditorText())
}
