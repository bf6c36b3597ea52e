// Stand-in for the protocol library's IDE integration: editor kinds and the places of text controls.
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.editor.EditorKind
import com.jetbrains.rd.ide.model.TextControlLocation

/** Main editors show in an editor tab, diff editors in a diff view. */
fun EditorKind.toLocation(): TextControlLocation = when (this) {
  EditorKind.MAIN_EDITOR -> TextControlLocation.EditorTab
  EditorKind.DIFF -> TextControlLocation.Diff
}

fun TextControlLocation.toEditorKind(): EditorKind = when (this) {
  TextControlLocation.EditorTab -> EditorKind.MAIN_EDITOR
  TextControlLocation.Diff -> EditorKind.DIFF
}
