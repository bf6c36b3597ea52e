/*
 * Builds the same two-row layout as the console handler, with a port forwarding panel above the
 * regular conversion, but for terminal widgets shown to the controller client. The console id
 * comes from the console view that the widget exposes as CONSOLE_VIEW data. convert returns null
 * when that console or the project's run content host is missing.
 */
package com.jetbrains.rdserver.execution.configurations

import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.client.ClientAppSession
import com.intellij.terminal.JBTerminalWidget
import com.jetbrains.codeWithMe.model.BePortForwardingPanel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.BeConversionHandler
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions

@Suppress("UnstableApiUsage")
class BackendTerminalConversionHandler : BeConversionHandler<JBTerminalWidget> {
  override fun convert(
    component: JBTerminalWidget,
    trackOptions: TrackOptions,
    lifetime: Lifetime,
    converter: RdConverter<in JBTerminalWidget>
  ): BeControl? {
    // The widget has no console id of its own, so the id is looked up through the console view it
    // provides as data.
    val console = LangDataKeys.CONSOLE_VIEW.getData(component) ?: return null
    val contentHost = BackendRunContentHost.tryGetInstance(component.project) ?: return null
    val consoleId = contentHost.getConsoleId(console)

    return verticalGrid {
      row {
        BePortForwardingPanel(component.project.rdProjectId, consoleId)
      }

      row(BeSizingType.Fill) {
        // The widget itself, not the console view, is passed on for the default conversion.
        converter.convert(component, trackOptions, lifetime)
      }
    }
  }

  override fun isApplicable(component: JBTerminalWidget, appSession: ClientAppSession): Boolean {
    return appSession.isController
  }
}
