// Stand-in for the IDE platform: the observable state behind an editor and behind its settings.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.state.ObservableState
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.serializer

class EditorState : ObservableState() {
  var isViewer by transferable(false, Boolean.serializer())
  var isOneLineMode by transferable(false, Boolean.serializer())
  var contextMenuGroupId by transferable<String?>(null, serializer())
}

class EditorSettingsState : ObservableState() {
  var additionalColumnsCount by transferable(3, Int.serializer())
  var additionalLinesCount by transferable(5, Int.serializer())
  var rightMargin by transferable(120, Int.serializer())
  var lineCursorWidth by transferable(2, Int.serializer())
  var isCaretRowShown by transferable(true, Boolean.serializer())
  var isFoldingOutlineShown by transferable(true, Boolean.serializer())
  var isIndentGuidesShown by transferable(true, Boolean.serializer())
  var isLineMarkerAreaShown by transferable(true, Boolean.serializer())
  var isLineNumbersShown by transferable(true, Boolean.serializer())
  var isUseSoftWraps by transferable(false, Boolean.serializer())
  var isWhitespacesShown by transferable(false, Boolean.serializer())
  var isShowingSpecialChars by transferable(true, Boolean.serializer())
  var isRightMarginShown by transferable(true, Boolean.serializer())
  var isAdditionalPageAtBottom by transferable(false, Boolean.serializer())
  var isAllowSingleLogicalLineFolding by transferable(false, Boolean.serializer())
  var isVirtualSpace by transferable(false, Boolean.serializer())
  var isWheelFontChangeEnabled by transferable(false, Boolean.serializer())
  var lineNumerationType by transferable(EditorSettings.LineNumerationType.ABSOLUTE, serializer())
}
