// Stand-in for the protocol library's IDE integration: tool window values to their protocol form.
package com.jetbrains.rd.ide.toolWindows

import com.intellij.openapi.wm.ToolWindowAnchor
import com.jetbrains.ide.model.uiautomation.BeToolWindowAnchor

fun ToolWindowAnchor.toModelAnchor(): BeToolWindowAnchor = when (this) {
  ToolWindowAnchor.TOP -> BeToolWindowAnchor.TOP
  ToolWindowAnchor.RIGHT -> BeToolWindowAnchor.RIGHT
  ToolWindowAnchor.BOTTOM -> BeToolWindowAnchor.BOTTOM
  else -> BeToolWindowAnchor.LEFT
}
