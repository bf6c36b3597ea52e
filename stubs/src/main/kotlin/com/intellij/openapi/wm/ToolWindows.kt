// Stand-in for the IDE platform: what a tool window is registered with, and the factory of its content.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JComponent

interface ToolWindowFactory {
  suspend fun isApplicableAsync(project: Project): Boolean = true

  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class RegisterToolWindowTaskData(
  val id: String,
  val anchor: ToolWindowAnchor = ToolWindowAnchor.BOTTOM,
  val component: JComponent? = null,
  val sideTool: Boolean = false,
  val canCloseContent: Boolean = true,
  val icon: Icon? = null,
  val contentFactory: ToolWindowFactory? = null,
  val stripeTitle: Supplier<String>? = null,
)

class RegisterToolWindowTask(val data: RegisterToolWindowTaskData) {
  val id: String get() = data.id
}
