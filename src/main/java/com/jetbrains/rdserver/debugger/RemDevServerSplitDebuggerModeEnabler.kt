/*
 * Enables split debugger mode only on a remote development host with the
 * xdebugger.toolwindow.split.remdev registry flag on.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.idea.AppMode
import com.intellij.openapi.util.registry.Registry
import com.intellij.xdebugger.XDebuggerSplitModeEnabler

internal class RemDevServerSplitDebuggerModeEnabler : XDebuggerSplitModeEnabler {
  /**
   * Short-circuit: the registry is read only on a host.
   */
  override fun useSplitDebuggerMode() = AppMode.isRemoteDevHost() && Registry.`is`("xdebugger.toolwindow.split.remdev")
}
