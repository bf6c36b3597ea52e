/*
 * Runs local processes for a screen-forwarded run configuration. Every command line it builds gets
 * DISPLAY pointing at the given X display, but only while a controller session exists. When a
 * created process exits, the supplied callback runs so the forwarding tools can be stopped. The
 * request base class constructs it after those tools are up and hands in their stop callback.
 */
package com.jetbrains.rdserver.screenForwarding

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.execution.target.local.LocalTargetEnvironment
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.getApplication
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.trace
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

/**
 * This is a class to override graphic environment variables to a local run configuration
 */
class ScreenForwardingTargetEnvironment(request: LocalTargetEnvironmentRequest,
                                        private val xDisplay: Int,
                                        private val screenForwardingTerminationCallback: () -> Unit) : LocalTargetEnvironment(request) {
  companion object {
    private val logger = getLogger<ScreenForwardingTargetEnvironment>()
  }

  override fun createProcess(commandLine: TargetedCommandLine, indicator: ProgressIndicator): Process {
    val process = super.createProcess(commandLine, indicator)
    // onExit completes asynchronously once the process ends, so the callback runs on another
    // thread, and runs once for each process this environment creates.
    process.onExit().thenAccept {
      logger.trace { "Shutting down screen forwarding tool process due to termination of main process" }
      screenForwardingTerminationCallback()
    }
    return process
  }

  override fun createGeneralCommandLine(commandLine: TargetedCommandLine): GeneralCommandLine {
    val cmd = super.createGeneralCommandLine(commandLine)
    // Without a controller session, DISPLAY is left as inherited and the process uses whatever
    // display the host already has.
    if (getApplication().getControllerSessionOrNull() != null) {
      logger.trace { "Found controller session. Adding DISPLAY=:${xDisplay}" }
      // For xDisplay 12 this sets DISPLAY=:12, meaning display 12 on the local X server.
      cmd.withEnvironment("DISPLAY", ":$xDisplay")
    } else {
      logger.trace { "No controller sessions found. Do not set DISPLAY" }
    }
    return cmd
  }
}
