// Stand-in for the IDE platform: what the frontend is sent about a debug session's console.
package com.intellij.platform.debugger.impl.rpc

import com.intellij.ide.rpc.AnActionId
import com.intellij.platform.project.ProjectId

data class RemoteXDebuggerConsoleViewData(
  val projectId: ProjectId,
  val executionId: Long,
  val isIdBased: Boolean,
  val customFramework: String,
  val sourcePositionId: String,
  val sharedConsoleId: Int,
  val consoleViewId: String?,
  val consoleActions: List<AnActionId>,
)
