/*
 * Reports the pid of a local process wrapped by a run handler, and returns null for any other
 * handler and for remote processes.
 */
package com.jetbrains.rdserver.execution

import com.intellij.execution.impl.ProcessHandlerPidProvider
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.remote.RemoteProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Provides the pid of the process behind a 'BaseProcessHandler'.
 */
internal class BaseProcessHandlerPidProvider : ProcessHandlerPidProvider {
  override fun getPid(processHandler: ProcessHandler): Deferred<Long>? {
    if (processHandler !is BaseProcessHandler<*>) {
      return null
    }

    val process = processHandler.process

    if (process is RemoteProcess) {
      // remote processes are not handled here
      return null
    }

    // The pid is known at once, so it is wrapped in an already completed Deferred.
    return CompletableDeferred(process.pid())
  }
}
