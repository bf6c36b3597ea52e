/*
 * For the controller client only, replaces a console view with a two-row grid. The top row is a
 * port forwarding panel keyed by the console's id from BackendRunContentHost, and the bottom row
 * is the console's regular conversion. convert returns null when the project has no run content
 * host.
 */
package com.jetbrains.rdserver.execution.configurations

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.client.ClientAppSession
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
class BackendConsoleConversionHandler : BeConversionHandler<ConsoleViewImpl> {
  override fun convert(
    component: ConsoleViewImpl,
    trackOptions: TrackOptions,
    lifetime: Lifetime,
    converter: RdConverter<in ConsoleViewImpl>
  ): BeControl? {
    // Without a run content host there is no console id to bind the panel to, so no custom control
    // is produced.
    val contentHost = BackendRunContentHost.tryGetInstance(component.project) ?: return null
    val consoleId = contentHost.getConsoleId(component)

    return verticalGrid {
      row {
        BePortForwardingPanel(component.project.rdProjectId, consoleId)
      }

      // Fill sizing gives the converted console row the space that remains.
      row(BeSizingType.Fill) {
        converter.convert(component, trackOptions, lifetime)
      }
    }
  }

  /**
   * Only sessions with isController set get this layout.
   */
  override fun isApplicable(component: ConsoleViewImpl, appSession: ClientAppSession): Boolean {
    return appSession.isController
  }
}
