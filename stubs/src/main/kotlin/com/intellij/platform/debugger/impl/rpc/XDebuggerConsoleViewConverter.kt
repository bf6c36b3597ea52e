// Stand-in for the IDE platform: turns a debug session's console into data a frontend can show, and back (an extension the plugin provides).
package com.intellij.platform.debugger.impl.rpc

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.xdebugger.XDebugProcess
import kotlinx.coroutines.CoroutineScope

interface XDebuggerConsoleViewConverter {
  /** The console of [debugProcess] as sent to the frontend, valid while [lifetimeScope] lives; null when this converter does not take it. */
  suspend fun convert(consoleView: ConsoleView, lifetimeScope: CoroutineScope, debugProcess: XDebugProcess?): RemoteXDebuggerConsoleViewData?

  /** The console restored from what a frontend was sent; null when this converter does not take it. */
  suspend fun convert(remoteData: RemoteXDebuggerConsoleViewData, processHandler: ProcessHandler): ConsoleView?

  companion object {
    val EP_NAME: ExtensionPointName<XDebuggerConsoleViewConverter> =
      ExtensionPointName("com.intellij.xdebugger.consoleViewDataConverter", XDebuggerConsoleViewConverter::class.java)
  }
}
