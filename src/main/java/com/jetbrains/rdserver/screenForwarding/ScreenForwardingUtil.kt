/*
 * Helpers used while launching the forwarding tools. A tool process is started and polled every
 * 100 ms until a marker appears in its output, it exits, or the timeout passes; the failure cases
 * throw CantRunException. Free X displays are found by scanning socket files. The file also holds
 * the package logger, the shared 10000 ms start timeout, and an availability check that returns
 * AppMode.isRemoteDevHost().
 */
package com.jetbrains.rdserver.screenForwarding

import com.intellij.execution.CantRunException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.idea.AppMode
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.util.io.BaseOutputReader
import com.jetbrains.rdserver.SplitBackendBundle.message

import java.io.File
import java.util.concurrent.CompletableFuture

fun startProcessAndWaitForInitializationOutput(
    cmd: GeneralCommandLine,
    initMarker: String,
    timeoutMs: Int,
    processOutLogger: Logger
): KillableProcessHandler {
    val process = object : KillableProcessHandler(cmd) {
        override fun readerOptions(): BaseOutputReader.Options = BaseOutputReader.Options.forMostlySilentProcess()
    }
    val completableFuture = CompletableFuture<Void>()
    process.addProcessListener(object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
            processOutLogger.info(event.text.trim())
            // Output from every stream is logged trimmed. The first chunk containing initMarker
            // completes the future, and later matches do nothing.
            if (event.text.contains(initMarker)) {
                logger.info("${process.commandLineForLog} initialized")
                completableFuture.complete(null)
            }
        }
    })
    process.startNotify()
    // Holds the start time; the loop compares the time elapsed since then with timeoutMs.
    val timeoutTimestamp = System.currentTimeMillis()

    while (!completableFuture.isDone) {
        // Exit is checked before the timeout, so a process that has died is reported with its exit
        // code rather than being killed.
        if (process.isProcessTerminated) {
            throw CantRunException(
                message("screen.forwarding.process.exited.unexpectedly", process.commandLineForLog,
                        process.exitCode ?: "<no error code>")
            )
        }
        // With timeoutMs 10000, the process is killed on the first poll after more than 10 s have
        // passed, so within about 10.1 s.
        if (System.currentTimeMillis() - timeoutTimestamp > timeoutMs) {
            process.killProcess()
            throw CantRunException(message("screen.forwarding.xpra.was.not.initialized.within.ms", timeoutMs))
        }
        Thread.sleep(100)
    }
    return process
}

fun findFreeDisplay(): Int {
    // Displays 10 to 99 are tried in order, and a missing /tmp/.X11-unix/X<n> socket marks n as
    // free; for example, if X10 and X11 exist, the result is 12.
    for (i in 10..99) {
        val xServerSocketFile = File("/tmp/.X11-unix/X$i")
        if (!xServerSocketFile.exists()){
            return i
        }
    }
    return -1
}

internal val logger = Logger.getInstance("com.jetbrains.rdserver.screenForwarding")
const val toolStartTimeout = 10000
fun isScreenForwardingAvailable(): Boolean = AppMode.isRemoteDevHost()
