// Stand-in for the IDE platform: declarative inlay hints (their data and the service that runs their actions).
package com.intellij.codeInsight.hints.declarative.impl

import com.intellij.codeInsight.hints.declarative.HintFormat
import com.intellij.codeInsight.hints.declarative.InlayActionData
import com.intellij.codeInsight.hints.declarative.InlayActionHandler
import com.intellij.codeInsight.hints.declarative.impl.util.TinyTree
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.ui.awt.RelativePoint
import java.util.concurrent.ConcurrentHashMap

/** A hint part that shows [content] and runs [actionData] when clicked. */
data class ActionWithContent(val actionData: InlayActionData, val content: Any)

/** One hint: its tree of text parts and payloads, tooltip, look and provider. */
data class InlayData(
  val tree: TinyTree<Any>,
  val tooltip: String?,
  val hintFormat: HintFormat,
  val providerId: String,
  val disabled: Boolean = false,
)

/** Runs the actions of clicked hints through the handlers registered by id, and keeps the menus asked for. */
@Service
class DeclarativeInlayActionService {
  val handlers: MutableMap<String, InlayActionHandler> = ConcurrentHashMap()
  val shownMenus: MutableList<Pair<InlayData, RelativePoint>> = java.util.concurrent.CopyOnWriteArrayList()

  fun invokeActionHandler(actionData: InlayActionData, e: EditorMouseEvent) {
    handlers[actionData.handlerId]?.handleClick(e, actionData.payload)
  }

  fun invokeInlayMenu(hintData: InlayData, e: EditorMouseEvent, relativePoint: RelativePoint) {
    // Only records the request in this stub; the platform's service opens the hint's popup menu.
    shownMenus.add(hintData to relativePoint)
  }
}
