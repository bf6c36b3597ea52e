/*
 * Builds and launches the xpra server command line for a display and TCP port. The executable path
 * comes from getEffectiveXpraExecutablePath, and any failure there is rethrown as
 * CantRunException. Host settings decide whether Xvfb is used and what --html argument xpra gets.
 * Startup is treated as done once the output contains "xpra is ready" within 10 seconds.
 */
package com.jetbrains.rdserver.screenForwarding.xpra

import com.intellij.execution.CantRunException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.rd.platform.codeWithMe.screenForwarding.getEffectiveXpraExecutablePath
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.screenForwarding.ScreenForwardingHostSettings
import com.jetbrains.rdserver.screenForwarding.startProcessAndWaitForInitializationOutput
import java.io.File

private val xpraOutLogger: Logger = Logger.getInstance("com.jetbrains.rdserver.screenForwarding.xpra.xpraOUT")
internal fun startXpraServer(progressIndicator: ProgressIndicator, freeDisplay: Int, availablePort: Int, waitForClient: Boolean): KillableProcessHandler {

  val xpraExecutablePath = try {
    getEffectiveXpraExecutablePath()
  }
  catch (t: Throwable) {
    // Wrapping any Throwable keeps the original as the cause while giving callers the
    // CantRunException type that run code expects.
    throw CantRunException(t.localizedMessage, t)
  }

  val commandLine =GeneralCommandLine(xpraExecutablePath)
    .withEnvironment(mapOf("XPRA_NOTTY" to "0"))

  // Sockets go under the IDE temp directory, in ".xpra", rather than xpra's default socket
  // locations.
  val socketsDir = File(PathManager.getTempPath(), ".xpra")
  commandLine
    .withParameters("start", ":$freeDisplay")
    .withParameters("--bind-tcp=localhost:$availablePort")
    .withParameters("--daemon=no")
    .withParameters("--opengl=no")
    .withParameters("--use-display=no")
    .withParameters("--speaker=off")
    .withParameters("--microphone=off")
    .withParameters("--splash=no")
    .withParameters("--socket-dirs=" + socketsDir.absolutePath)
    .withParameters("--html=on")


  val screenForwardingHostSettings = ScreenForwardingHostSettings.getInstance()
  // --xvfb is added only when the setting is on and an Xvfb binary is found on PATH; otherwise
  // xpra uses its own default display backend.
  if (screenForwardingHostSettings.useXvfb && PathEnvironmentVariableUtil.isOnPath("Xvfb")) {
    commandLine.withParameters("--xvfb=Xvfb")
  }
  // A blank custom location counts as unset and falls back to --html=on, added after the earlier
  // --html=on in the list.
  if (screenForwardingHostSettings.xpraHtmlServerCustomLocation.isNotBlank()) {
    commandLine.withParameters("--html=${screenForwardingHostSettings.xpraHtmlServerCustomLocation}")
  }
  else {
    commandLine.withParameters("--html=on")
  }
  progressIndicator.text = SplitBackendBundle.message("screen.forwarding.starting.xpra")

  return startProcessAndWaitForInitializationOutput(commandLine, "xpra is ready", 10_000, xpraOutLogger)
}
