// Stand-in for the IDE platform: the state of the inline completion session running in an editor.
package com.intellij.codeInsight.inline.completion.session

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

class InlineCompletionContext(val editor: Editor) {
  companion object {
    internal val KEY = Key.create<InlineCompletionContext>("InlineCompletionContext")

    fun getOrNull(editor: Editor): InlineCompletionContext? = editor.getUserData(KEY)
  }
}
