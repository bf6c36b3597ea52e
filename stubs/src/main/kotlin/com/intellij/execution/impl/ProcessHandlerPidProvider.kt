// Stand-in for the IDE platform: extensions that tell the pid of the process behind a process handler.
package com.intellij.execution.impl

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.Deferred

interface ProcessHandlerPidProvider {
  /** Null when this provider does not know the handler's kind. */
  fun getPid(processHandler: ProcessHandler): Deferred<Long>?

  companion object {
    val EP_NAME: ExtensionPointName<ProcessHandlerPidProvider> =
      ExtensionPointName("com.intellij.execution.processHandlerPidProvider", ProcessHandlerPidProvider::class.java)
  }
}
