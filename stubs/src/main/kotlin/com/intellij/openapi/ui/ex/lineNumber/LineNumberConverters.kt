// Stand-in for the IDE platform: the standard gutter numbering: absolute (1-based) or relative to the caret line.
package com.intellij.openapi.ui.ex.lineNumber

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.LineNumberConverter

private object AbsoluteLineNumberConverter : LineNumberConverter {
  override fun convert(editor: Editor, lineNumber: Int): Int = lineNumber + 1

  override fun getMaxLineNumber(editor: Editor): Int = editor.document.lineCount
}

private object RelativeLineNumberConverter : LineNumberConverter {
  override fun convert(editor: Editor, lineNumber: Int): Int {
    val caretLine = editor.offsetToLogicalPosition(editor.caretModel.offset).line
    return if (lineNumber == caretLine) lineNumber + 1 else kotlin.math.abs(lineNumber - caretLine)
  }

  override fun getMaxLineNumber(editor: Editor): Int = editor.document.lineCount
}

fun getStandardLineNumberConverter(type: EditorSettings.LineNumerationType): LineNumberConverter = when (type) {
  EditorSettings.LineNumerationType.ABSOLUTE -> AbsoluteLineNumberConverter
  EditorSettings.LineNumerationType.RELATIVE -> RelativeLineNumberConverter
}
