// Stand-in for the IDE platform: the local machine as an execution target: processes start here.
package com.intellij.execution.target.local

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.openapi.progress.ProgressIndicator
import java.nio.file.Path

open class LocalTargetEnvironmentRequest : TargetEnvironmentRequest {
  override fun prepareEnvironment(progressIndicator: TargetProgressIndicator): LocalTargetEnvironment =
    LocalTargetEnvironment(this).also { environmentPrepared(it, progressIndicator) }

  /** The last step of preparing; nothing here waits for prepared environments. */
  protected fun environmentPrepared(environment: TargetEnvironment, progressIndicator: TargetProgressIndicator) {}
}

open class LocalTargetEnvironment(request: LocalTargetEnvironmentRequest) : TargetEnvironment(request) {
  override fun createProcess(commandLine: TargetedCommandLine, indicator: ProgressIndicator): Process =
    createGeneralCommandLine(commandLine).createProcess()

  open fun createGeneralCommandLine(commandLine: TargetedCommandLine): GeneralCommandLine =
    GeneralCommandLine(*commandLine.command.toTypedArray()).withEnvironment(commandLine.environment).also { cmd ->
      commandLine.workingDirectory?.let { cmd.withWorkingDirectory(Path.of(it)) }
    }
}
