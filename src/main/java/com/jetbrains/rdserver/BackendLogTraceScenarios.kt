/*
 * Declares log trace scenarios for the backend, each object handing a fixed set of logger
 * categories to LogTraceScenario, while constructing the class adds a popup category to the
 * existing ActionsAndPopups scenario.
 */
package com.jetbrains.rdserver

import com.jetbrains.rd.platform.diagnostics.LogTraceScenario
import com.jetbrains.rd.platform.diagnostics.RdLogTraceScenarios

class BackendLogTraceScenarios {
  init {
    // Runs only when an instance of this class is constructed; accessing the nested objects alone
    // does not extend ActionsAndPopups.
    RdLogTraceScenarios.ActionsAndPopups.extend("#com.jetbrains.rdserver.ui.popup")
  }

  object BackendProjectView : LogTraceScenario("#com.jetbrains.rdserver.projectView")

  object LuxHost : LogTraceScenario(
    "#com.jetbrains.rdserver.lux.services.LuxHostService",
    "#com.jetbrains.rdserver.lux.services.LuxHostConnection",
    "#com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter",
    "#com.jetbrains.rdserver.lux.local.LuxBackendLocalBindingManager",
    "#com.jetbrains.rdserver.lux.awt.graphics.RemoteGraphicsEnvironment",
    "#com.jetbrains.rdserver.unattendedHost.UnattendedHostEventHelper"
  )

  /**
   * Covers three of the LuxHost categories again, each under the paranoid prefix.
   */
  object LuxHostParanoid : LogTraceScenario(
    "paranoid#com.jetbrains.rdserver.lux.services.LuxHostService",
    "paranoid#com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter",
    "paranoid#com.jetbrains.rdserver.lux.local.LuxBackendLocalBindingManager"
  )
}
