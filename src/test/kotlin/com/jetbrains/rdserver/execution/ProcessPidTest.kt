/*
 * Checks that a registered pid provider reports, for a process the host started, the same pid the
 * operating system gives that process, and kills the process afterwards.
 */
package com.jetbrains.rdserver.execution

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.impl.ProcessHandlerPidProvider
import com.intellij.execution.process.KillableProcessHandler
import com.jetbrains.rdserver.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProcessPidTest {
  @Test
  fun `the host tells the pid of a local process it runs`() {
    // Evaluated only for its getter's effects; the value is dropped.
    TestHost.project
    val handler = KillableProcessHandler(GeneralCommandLine("sleep", "30"))
    try {
      // firstNotNullOf takes the first provider that returns a result and throws if none does.
      val pid = ProcessHandlerPidProvider.EP_NAME.extensionList.firstNotNullOf { it.getPid(handler) }
      assertEquals(handler.process.pid(), runBlocking { pid.await() })
    }
    finally {
      // Runs even when an assertion fails, so the thirty-second sleep process does not outlive the
      // test.
      handler.killProcess()
    }
  }
}
