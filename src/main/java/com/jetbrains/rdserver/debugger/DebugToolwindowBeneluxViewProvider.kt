/*
 * Builds the remote view for debugger tool window content. It finds the debug session from the
 * component's data context and resolves the client's project session for that project. It then
 * asks the debugger host to send the debugger component under the adapter's lux id and returns a
 * view that refers to the project and that id.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.ide.DataManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.ide.model.uiautomation.BeneluxDebugToolwindowView
import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import com.jetbrains.rdserver.lux.util.BeneluxViewProvider
import java.awt.Component

internal class DebugToolwindowBeneluxViewProvider : BeneluxViewProvider {
  override fun createBeneluxView(lifetime: Lifetime, session: ClientAppSession?, component: Component, luxAdapter: LuxPanelAdapter): BeneluxView? {
    // Components whose data context holds no debug session get no view.
    val debugSession = DataManager.getInstance().getDataContext(component)
                         .getData(XDebugSession.DATA_KEY) as? XDebugSession ?: return null

    if (session == null) {
      logger<DebugToolwindowBeneluxViewProvider>().error("No session provided")
      return null
    }

    val projectSession = session.getProjectSession(debugSession.project) ?: return null
    val luxId = luxAdapter.luxId
    // The debugger component is sent under this lux id before the view that refers to the same id
    // is returned.
    BackendDebuggerHost.getInstance(projectSession).sendDebuggerLuxComponent(lifetime, luxId, debugSession.debugProcess)
    return BeneluxDebugToolwindowView(projectSession.project.rdProjectId, luxId)
  }
}
