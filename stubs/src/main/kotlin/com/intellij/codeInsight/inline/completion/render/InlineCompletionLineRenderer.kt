// Stand-in for the IDE platform: the inlay renderer that shows a line of inline completion text.
package com.intellij.codeInsight.inline.completion.render

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.TextAttributes

class InlineCompletionRenderTextBlock(val text: String, val attributes: TextAttributes)

class InlineCompletionLineRenderer(val editor: Editor, val blocks: List<InlineCompletionRenderTextBlock>)
