/*
 * Starts the processes that serve a display to a browser, using the given display number and port.
 * First comes a virtual X server, then x11vnc on a loopback port, then a noVNC front end relaying
 * that port to availablePort, then the configured window manager. Each handler is killed when the
 * forwarding lifetime ends. The returned string is the page path and query the client opens.
 */
package com.jetbrains.rdserver.screenForwarding.vnc

import com.intellij.execution.process.KillableProcessHandler
import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.rd.platform.codeWithMe.util.NetUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.screenForwarding.ScreenForwardingTargetEnvironmentRequestBase
import java.net.InetAddress

class VncScreenForwardingTargetEnvironmentRequest(private val config: VncScreenForwardingTargetEnvironmentConfiguration) : ScreenForwardingTargetEnvironmentRequestBase()  {
  override fun createServerProcesses(progressIndicator: ProgressIndicator, freeDisplay: Int, availablePort: Int, screenForwardingLifetime: Lifetime): String {
    progressIndicator.text = SplitBackendBundle.message("screen.forwarding.starting.xpra.server")
    val xvfbProcess: KillableProcessHandler = startXvfb(progressIndicator, freeDisplay, config.screenSize, 10000)
    // Every process started here is killed when the forwarding lifetime ends; a process added to
    // the chain needs a matching kill registered right after it starts.
    screenForwardingLifetime.onTermination { xvfbProcess.killProcess() }

    // x11vnc and noVNC must agree on this loopback port, searched from 6800; only availablePort is
    // exposed to the client.
    val vncFreePort = NetUtil.findFirstAvailablePort(InetAddress.getLoopbackAddress(), 6800)
    val x11vncProcess: KillableProcessHandler = startX11Vnc(progressIndicator, freeDisplay, vncFreePort, config.scaleFactor.toFloat(), 10000)
    screenForwardingLifetime.onTermination { x11vncProcess.killProcess() }
    val noVncProcess: KillableProcessHandler = startNoVnc(progressIndicator, vncFreePort, availablePort)
    screenForwardingLifetime.onTermination { noVncProcess.killProcess() }
    // The window manager starts last, once the display it attaches to already exists.
    val wmProcess: KillableProcessHandler = startWM(progressIndicator, config.windowManagerCommand, freeDisplay)
    screenForwardingLifetime.onTermination { wmProcess.killProcess() }

    // Relative noVNC page; autoconnect joins at once, and reconnect=false stops retrying after the
    // connection drops.
    return "vnc.html?autoconnect=true&reconnect=false"
  }

}
