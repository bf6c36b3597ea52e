/*
 * Turns a backend debugger console into data a remote frontend client can use, and returns null
 * for the reverse direction. The first convert resolves the debug session, the remote client
 * session and the execution id, and stops with null if any is missing. It then builds console info
 * on the EDT and binds it to a shared console id, checking the tab lifetime before each step. The
 * tab lifetime, the bound console and the action ids all depend on the caller's scope.
 */
package com.jetbrains.rdserver.debugger.serializer

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ExecutionConsoleEx
import com.intellij.ide.rpc.rpcId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.rd.createLifetime
import com.intellij.platform.debugger.impl.rpc.RemoteXDebuggerConsoleViewData
import com.intellij.platform.debugger.impl.rpc.XDebuggerConsoleViewConverter
import com.intellij.platform.project.projectId
import com.intellij.util.asDisposable
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.util.createEdtDisposable
import com.jetbrains.codeWithMe.model.ConsoleInfo
import com.jetbrains.codeWithMe.model.ExecutionConsoleKind
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.debugger.BackendConsoleInfoHost
import com.jetbrains.rdserver.debugger.BackendDebuggerHost
import com.jetbrains.rdserver.execution.configurations.BackendRunContentHost
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import com.jetbrains.rdserver.lux.util.isDirectTransferAvailable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackendXDebuggerConsoleViewConverter() : XDebuggerConsoleViewConverter {
  override suspend fun convert(consoleView: ConsoleView,
                               lifetimeScope: CoroutineScope,
                               debugProcess: XDebugProcess?): RemoteXDebuggerConsoleViewData? {
    // Only XDebugSessionImpl sessions are handled; a null process or any other session type yields
    // null.
    val session = debugProcess?.session as? XDebugSessionImpl ?: return null
    val project = session.project
    // A local (non-remote) client session gets no remote data.
    val frontendSession = ClientSessionsUtil.getCurrentSessionOrNull(project)?.takeIf { it.isRemote } ?: return null
    val appSession = frontendSession.appSession
    // lifetime of the console tab, ends together with the given scope
    val tabLifetime = lifetimeScope.asDisposable().createEdtDisposable().createLifetime()
    val executionId = session.executionEnvironment?.executionId ?: return null
    val isIdBased = BackendDebuggerHost.isIdBased(session)
    val customFramework = BackendDebuggerHost.guessTestFramework(session)
    val sourcePositionId = BackendDebuggerHost.getUniqueID(session)

    // With direct transfer available, the console's component is passed to
    // createDirectTransferComponent; otherwise console info comes from the session's console view,
    // and the !! throws if that view is null.
    val consoleInfo = withContext(Dispatchers.EDT) {
      // If the scope has already ended, the UI work is skipped and convert returns null.
      if (tabLifetime.isNotAlive) return@withContext null

      customizeConsoleLayout(session)

      if (appSession.isDirectTransferAvailable) ConsoleInfo(ExecutionConsoleKind.BeControlledConsole, null, createDirectTransferComponent(tabLifetime, appSession, consoleView.component))
      else BackendRunContentHost.createConsoleInfo(tabLifetime, frontendSession, session.consoleView!!)
    } ?: return null

    // The lifetime is checked again because it can end between the two EDT switches.
    val sharedConsoleId = withContext(Dispatchers.EDT) {
      if (tabLifetime.isNotAlive) return@withContext null
      BackendConsoleInfoHost.getInstance(frontendSession).bindConsoleView(lifetimeScope, consoleInfo)
    } ?: return null

    // Each action id is registered against lifetimeScope, so its lifetime follows the console's.
    val consoleActions = consoleView.createConsoleActions().map { it.rpcId(lifetimeScope) }
    return RemoteXDebuggerConsoleViewData(
      project.projectId(),
      executionId,
      isIdBased,
      customFramework,
      sourcePositionId,
      sharedConsoleId,
      null,
      consoleActions)
  }

  /**
   * Builds the mock descriptor's console layout only when the descriptor, an ExecutionConsoleEx
   * console and the layout UI all exist; otherwise it does nothing.
   */
  private fun customizeConsoleLayout(session: XDebugSessionImpl) {
    val mockRunContentDescriptor = session.mockRunContentDescriptorIfInitialized ?: return
    val executionConsoleEx = mockRunContentDescriptor.executionConsole as? ExecutionConsoleEx ?: return
    val ui = mockRunContentDescriptor.runnerLayoutUi ?: return
    executionConsoleEx.buildUi(ui)
  }

  /**
   * Frontend-to-backend conversion always returns null here.
   */
  override suspend fun convert(remoteData: RemoteXDebuggerConsoleViewData,
                               processHandler: ProcessHandler): ConsoleView? = null
}
