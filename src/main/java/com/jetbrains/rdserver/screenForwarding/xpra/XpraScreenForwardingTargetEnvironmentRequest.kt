/*
 * Screen-forwarding environment request that starts an xpra server on the given display and port.
 * It ties the server process to the forwarding lifetime, so ending that lifetime kills the
 * process.
 */
package com.jetbrains.rdserver.screenForwarding.xpra

import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.screenForwarding.ScreenForwardingTargetEnvironmentRequestBase

class XpraScreenForwardingTargetEnvironmentRequest : ScreenForwardingTargetEnvironmentRequestBase() {
    override fun createServerProcesses(progressIndicator: ProgressIndicator, freeDisplay: Int, availablePort: Int, screenForwardingLifetime: Lifetime): String {
        progressIndicator.text = SplitBackendBundle.message("screen.forwarding.starting.xpra.server")
        // Passes false for waitForClient.
        val xpraProcess = startXpraServer(progressIndicator, freeDisplay, availablePort, false)
        // Killing on termination ensures that the xpra server does not outlive the forwarding
        // session.
        screenForwardingLifetime.onTermination {
            xpraProcess.killProcess()
        }
        return ""
    }

}
