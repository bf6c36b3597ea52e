/*
 * Helpers that launch the external processes behind VNC screen forwarding: an Xvfb virtual X
 * display, x11vnc serving that display, a window manager drawing on it, and a noVNC web bridge to
 * the VNC port. Each takes a ProgressIndicator whose text it updates and returns a
 * KillableProcessHandler that the caller owns and must kill. The display number passed to
 * startXvfb is the one x11vnc and the window manager attach to, so Xvfb is expected to run first.
 * x11vnc and noVNC are launched through startProcessAndWaitForInitializationOutput, each with its
 * own logger and a line of text expected in the process output.
 */
package com.jetbrains.rdserver.screenForwarding.vnc

import com.intellij.execution.CantRunException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Key
import com.intellij.util.io.BaseOutputReader
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.screenForwarding.ScreenForwardingHostSettings
import com.jetbrains.rdserver.screenForwarding.startProcessAndWaitForInitializationOutput
import java.io.File
import java.util.Locale

/**
 * Separate loggers per process keep each tool's output under its own category, apart from
 * vncLogger's own messages.
 */
private val x11vncOutLogger: Logger = Logger.getInstance("com.jetbrains.rdserver.screenForwarding.vnc.x11vncOUT")
internal val wmOutLogger: Logger = Logger.getInstance("com.jetbrains.rdserver.screenForwarding.vnc.wmOUT")
private val novncOutLogger: Logger = Logger.getInstance("com.jetbrains.rdserver.screenForwarding.vnc.novncOUT")


private val vncLogger: Logger = Logger.getInstance("com.jetbrains.rdserver.screenForwarding.vnc")

internal fun startXvfb(progressIndicator: ProgressIndicator, freeDisplay: Int, screenResolution: String, timeoutMs: Int): KillableProcessHandler {
    progressIndicator.text = SplitBackendBundle.message("screen.forwarding.progress.text.starting.xvfb")
    // Constructing the handler launches Xvfb on display ":freeDisplay" with screen 0 sized by
    // screenResolution, for example "1920x1080x24".
    val xvfbProcessHandler = object : KillableProcessHandler(GeneralCommandLine("Xvfb")
                                                                     .withParameters(":$freeDisplay", "-screen", "0", screenResolution)) {
        override fun readerOptions(): BaseOutputReader.Options = BaseOutputReader.Options.forMostlySilentProcess()
    }
    progressIndicator.text = SplitBackendBundle.message("screen.forwarding.progress.text.awaiting.for.x.display.creation")
    val startTime = System.currentTimeMillis()
    //busy wait until xvfb creates its lock file.
    do {
        // Xvfb writes /tmp/.X<display>-lock once it owns the display. The do-while checks at least
        // once even when timeoutMs is 0, and for timeoutMs 5000 it keeps polling until more than
        // 5000 ms have passed.
        if (File("/tmp/.X$freeDisplay-lock").exists())
            return xvfbProcessHandler
    } while (System.currentTimeMillis() - startTime <= timeoutMs)
    // Reached only if the lock file never appeared within the timeout; the Xvfb handler is not
    // killed here.
    throw CantRunException(SplitBackendBundle.message("screen.forwarding.vnc.xvfb.is.not.initialized", timeoutMs))
}

internal fun startX11Vnc(progressIndicator: ProgressIndicator, freeDisplay: Int, port: Int, scaleFactor: Float, timeoutMs: Int): KillableProcessHandler {
    progressIndicator.text = SplitBackendBundle.message("screen.forwarding.progress.text.starting.x11vnc")
    // -localhost keeps the VNC server on the loopback interface, so only local processes such as
    // noVNC can reach it.
    val x11VncCmd = GeneralCommandLine("x11vnc")
                    .withParameters("-display", ":$freeDisplay")
                    .withParameters("-autoport", port.toString())
                    .withParameters("-localhost")
                    .withParameters("-scale", String.format(Locale.US, "%.2f", scaleFactor))
                    .withParameters("-forever") // do not exit as soon as last client exits
                    .withParameters("-shared") //Never disconnect old connections
                    .withParameters("-nopw") // do not require password to connect

                    // disable IPv6
                    .withParameters("-no6").withParameters("-noipv6")
                    .withParameters("-rfbportv6").withParameters("-1")

    // The call returns once x11vnc prints text containing "The VNC desktop is", or fails after
    // timeoutMs.
    return startProcessAndWaitForInitializationOutput(x11VncCmd, "The VNC desktop is", timeoutMs, x11vncOutLogger)
}

fun startWM(progressIndicator: ProgressIndicator, wmCommand: String, freeDisplay: Int): KillableProcessHandler {
    progressIndicator.text = SplitBackendBundle.message("screen.forwarding.progress.text.starting.window.manager", wmCommand)
    // DISPLAY points the window manager at the Xvfb display rather than at any display the IDE
    // itself uses.
    val wm = object : KillableProcessHandler(GeneralCommandLine(wmCommand)
                                                     .withEnvironment("DISPLAY", ":$freeDisplay")) {
        override fun readerOptions(): BaseOutputReader.Options = BaseOutputReader.Options.forMostlySilentProcess()
    }
    // The listener is added before startNotify so that no early output is dropped before it is
    // logged.
    wm.addProcessListener(object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
            wmOutLogger.info(event.text)
        }
    })
    // Output reading and listener events only begin after startNotify; unlike the x11vnc and noVNC
    // paths, this does not wait for any output.
    wm.startNotify()
    return wm
}
internal fun startNoVnc(progressIndicator: ProgressIndicator, vncPort: Int, httpPort: Int): KillableProcessHandler {
    progressIndicator.text = SplitBackendBundle.message("screen.forwarding.progress.text.starting.novnc.webserver")
    val novncCommand = GeneralCommandLine()
    // The noVNC executable is chosen in this order: a non-blank path in settings, then a non-blank
    // RD_SCREEN_FORWARDING_NOVNC_LOCATION environment variable, then plain "novnc" resolved from
    // PATH.
    val screenForwardingHostSettings = ScreenForwardingHostSettings.getInstance()
    if (screenForwardingHostSettings.noVncCustomLocation.isNotBlank()) {
        vncLogger.info("novnc location is set in settings: ${screenForwardingHostSettings.noVncCustomLocation}")
        novncCommand.withExePath(screenForwardingHostSettings.noVncCustomLocation)
    }
    else {
        val novncLocation = System.getenv("RD_SCREEN_FORWARDING_NOVNC_LOCATION")
        if (novncLocation.isNullOrBlank()) {
            vncLogger.info("novnc location is not set. Trying to run 'novnc' from PATH")
            novncCommand.withExePath("novnc")
        }
        else {
            vncLogger.info("novnc location is set in env: $novncLocation")
            novncCommand.withExePath(novncLocation)
        }
    }
    // Both the VNC target and the HTTP listener stay on localhost, so the web page is reachable
    // only locally or through a tunnel.
    novncCommand
        .withParameters("--vnc", "localhost:$vncPort")
        .withParameters("--listen", "localhost:$httpPort")
    // Unlike the other launchers, the timeout here is a fixed 10000 ms, not a parameter.
    return startProcessAndWaitForInitializationOutput(novncCommand, "Navigate to this URL", 10000, novncOutLogger)
}
