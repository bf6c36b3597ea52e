// Stand-in for the IDE platform: what a click on a declarative inlay hint runs, and the handlers that run it.
package com.intellij.codeInsight.hints.declarative

import com.intellij.openapi.editor.event.EditorMouseEvent

/** The handler with [handlerId] gets [payload] when the hint part is clicked. */
data class InlayActionData(val payload: Any, val handlerId: String)

fun interface InlayActionHandler {
  fun handleClick(e: EditorMouseEvent, payload: Any)
}

/** How a hint is drawn; two hints with different formats look different. */
data class HintFormat(val fontSize: Int = 0, val withBackground: Boolean = true)
