// Stand-in for the protocol library's IDE integration: editor kinds and the places of text controls.
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.editor.EditorKind
import com.jetbrains.rd.ide.model.TextControlLocation

/** Every editor shows in an editor tab; the protocol knows no other place yet. */
fun EditorKind.toLocation(): TextControlLocation = TextControlLocation.EditorTab

fun TextControlLocation.toEditorKind(): EditorKind = when (this) {
  TextControlLocation.EditorTab -> EditorKind.MAIN_EDITOR
}
