/*
 * Extension point through which plugins describe test consoles to the backend. Every method
 * defaults to null, so implementations override only what they can answer, and null means no
 * answer.
 */
package com.jetbrains.rdserver.execution.configurations

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface BackendTestConsoleSupport {
  /**
   * Returns a test framework identifier for this run, or null when the extension cannot tell.
   */
  fun getTestFramework(
    project: Project,
    configuration: RunProfile?,
    executor: Executor,
    console: ExecutionConsole?,
  ): String? = null

  @Suppress("unused", "UNUSED_PARAMETER")
  fun isIdBased(
    project: Project,
    configuration: RunProfile?,
    executor: Executor,
    console: ExecutionConsole?,
  ): Boolean? = null

  @Suppress("unused", "UNUSED_PARAMETER")
  fun getConsoleViewForEditor(session: ClientProjectSession, console: ExecutionConsole): ConsoleViewImpl? = null

  companion object {
    /**
     * Implementations register under this extension point name.
     */
    val EP_NAME: ExtensionPointName<BackendTestConsoleSupport> = ExtensionPointName.create("com.intellij.rdserver.testConsoleSupport")
  }
}
