/*
 * Checks that the backend console converter gives a connected guest a shared console for a debug
 * session, and that the console is removed again when its tab ends. The test reads the guest's
 * console-id mapping and builds a debug session with an empty debug process. It then calls the
 * backend converter twice, first with no client id in the coroutine context and then with the
 * guest's. The shared id that comes back is looked up in the guest mapping. Cancelling the scope
 * passed as the tab must then clear that entry.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.codeWithMe.asContextElement
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.platform.debugger.impl.rpc.XDebuggerConsoleViewConverter
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.jetbrains.codeWithMe.model.ExecutionConsoleKind
import com.jetbrains.rd.ide.model.getDebuggerConsoleInfoModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.daemon.Guest
import com.jetbrains.rdserver.debugger.serializer.BackendXDebuggerConsoleViewConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DebuggerConsoleTest {
  @Test
  fun `a debug session's console reaches a guest as a control under a shared id, which goes when the console's tab closes`() {
    // Every later read of the mapping goes through Guest.connection.act, the same way this one
    // does.
    val mapping = Guest.solution.let { s -> Guest.connection.act { s.getDebuggerConsoleInfoModel().consoleInfoIdsMapping } }
    val debugSession = XDebugSessionImpl(TestHost.project, ExecutionEnvironment(DefaultRunExecutor(), null, null))
    val process = object : XDebugProcess(debugSession) {}
    debugSession.init(process)
    // single fails the test unless exactly one registered converter is the backend one.
    val converter = XDebuggerConsoleViewConverter.EP_NAME.extensionList.single { it is BackendXDebuggerConsoleViewConverter }
    // The scope handed to convert as the console's tab. The test cancels it at the end to close
    // the tab.
    val tab = CoroutineScope(SupervisorJob())

    // With no client id in the context, convert must give null, so a console is produced only for
    // a call made on behalf of a client.
    assertNull(runBlocking { converter.convert(debugSession.consoleView as ConsoleView, tab, process) })
    val data = runBlocking(Guest.client.clientId.asContextElement()) { converter.convert(debugSession.consoleView as ConsoleView, tab, process) }!!
    assertEquals(debugSession.executionEnvironment!!.executionId, data.executionId)
    // The lambda yields null until the shared id shows up in the guest's mapping, and waitFor
    // keeps asking until then.
    val info = waitFor("the console on the client") { Guest.connection.act { mapping[data.sharedConsoleId] } }
    assertEquals(ExecutionConsoleKind.BeControlledConsole, info.kind)
    assertNotNull(info.control)

    tab.cancel()
    // takeIf turns false into null, so the wait lasts until the entry is gone.
    waitFor("the console gone from the client") { Guest.connection.act { mapping[data.sharedConsoleId] == null }.takeIf { it } }
  }
}
