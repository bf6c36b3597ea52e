/*
 * Prepares a local run environment backed by screen-forwarding tools, blocking the calling thread
 * until they are ready. It picks a free X display and a free loopback port, lets a subclass start
 * the tools in a background task, and waits on a future for the URL suffix they return. It then
 * registers the port for forwarding on the UI thread and returns an environment whose exit
 * callback ends the tools' lifetime and removes the port. A failure at any step aborts preparation
 * with an exception.
 */
package com.jetbrains.rdserver.screenForwarding

import com.intellij.execution.CantRunException
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.execution.target.local.LocalTargetEnvironment
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.util.NetUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.SplitBackendBundle.message

import java.net.InetAddress
import java.util.concurrent.CompletableFuture

abstract class ScreenForwardingTargetEnvironmentRequestBase : LocalTargetEnvironmentRequest() {
    companion object {
        private val logger = com.intellij.openapi.diagnostic.Logger.getInstance(ScreenForwardingTargetEnvironmentRequestBase::class.java)
    }

    override fun prepareEnvironment(progressIndicator: TargetProgressIndicator): LocalTargetEnvironment {
        progressIndicator.addText(message("screen.forwarding.looking.for.free.xorg.display"), ProcessOutputType.SYSTEM)
        logger.trace("Finding free display...")
        val freeDisplay: Int = findFreeDisplay()
        // findFreeDisplay returns -1 when displays 10 through 99 all have sockets; the indicator
        // then shows the error and the run is aborted.
        if (freeDisplay < 0) {
            progressIndicator.stopWithErrorMessage(message("screen.forwarding.failed.to.find.free.xorg.display"))
            throw CantRunException(message("screen.forwarding.failed.to.find.free.xorg.display"))
        }
        logger.trace("Looking for free port...")
        val availablePort = try {
            val loopbackAddress: InetAddress = java.net.InetAddress.getLoopbackAddress()
            // Any failure while looking for a port, including runtime errors, is rewrapped as
            // CantRunException with the same message.
            NetUtil.findFirstAvailablePort(loopbackAddress, 15000)
        }
        catch (t: Throwable) {
            throw CantRunException(t.localizedMessage, t)
        }
        // This is handed to createServerProcesses, and terminating it is the stop signal used both
        // on failure and after the main process exits.
        val forwardingServerProcessesLifetime = LifetimeDefinition()
        val urlSuffixFuture = CompletableFuture<String>()
        // The tools start in a non-cancellable background task while this thread waits on
        // urlSuffixFuture below.
        ProgressManager.getInstance().run(object : Task.Backgroundable(
            null,
            message("screen.forwarding.progress.title.preparing"),
            false, Task.Backgroundable.ALWAYS_BACKGROUND
        ) {
            override fun run(indicator: ProgressIndicator) {
                try {
                    logger.trace("Starting forwarding tools...")
                    val urlSuffix = createServerProcesses(indicator, freeDisplay, availablePort, forwardingServerProcessesLifetime.lifetime)
                    logger.trace("Forwarding tools started")
                    urlSuffixFuture.complete(urlSuffix)
                }
                catch (t: Throwable) {
                    // Passing the failure through the future makes get() below rethrow it on the
                    // preparing thread.
                    // The tools started before the failure are stopped.
                    forwardingServerProcessesLifetime.terminate()
                    urlSuffixFuture.completeExceptionally(t)
                }
            }
        })
        var forwardedPort: ForwardedPort? = null
        // Blocks until the task completes the future; if the task failed, get() throws
        // ExecutionException wrapping the original throwable.
        val urlSuffixResult = urlSuffixFuture.get()
        // The port is registered later on the UI thread, so forwardedPort can still be null when
        // this method returns. The tag joins a fixed prefix and the suffix; for example, suffix
        // "abc" gives "screenForwardingWeb##abc".
        getApplication().invokeLater {
            logger.trace("Forwarding port $availablePort")
            forwardedPort = GlobalPortForwardingManager.getInstance().forwardPort(
                availablePort, PortType.NON_USER_TCP, setOf("screenForwardingWeb##$urlSuffixResult"))
        }
        // The callback stops the tools at once, then on the UI thread removes the forwarded port
        // if it was registered by then.
        val targetEnvironment = ScreenForwardingTargetEnvironment(this, freeDisplay) {
            forwardingServerProcessesLifetime.terminate()
            getApplication().invokeLater {
                forwardedPort?.let { GlobalPortForwardingManager.getInstance().removePort(it) }
            }
        }
        environmentPrepared(targetEnvironment, progressIndicator)
        return targetEnvironment
    }

    /**
     * Subclasses start the tools for the given display and port, tied to the lifetime, and return
     * the suffix used in the forwarded-port tag. They run inside the background task with its
     * indicator, and any exception they throw aborts preparation.
     */
    protected abstract fun createServerProcesses(progressIndicator: ProgressIndicator, freeDisplay: Int, availablePort: Int, screenForwardingLifetime: Lifetime): String
}
