/*
 * Decides how a backend tool window is extracted for a client session. getBackendToolWindowMode
 * tries several sources in a fixed order and takes the first that gives a mode: the registry
 * override parsed by getForcedMode, a view-model extractor found for the session, the extractor
 * extension point, the kind of tool window factory, and finally the hard-coded table in
 * getDefaultMode. Several choices in that table depend on registry flags and on whether the
 * application session is the controller. The result is then forced to DISABLE when the session is
 * the controller and the mode is unsupported.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

object BackendToolWindowModeProvider {
  fun getBackendToolWindowMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode {
    val mode = when {
      id == null -> ToolWindowExtractorMode.DISABLE
      else -> getForcedMode(id) ?: findViewModelExtractor(id, session)?.mode ?: ToolWindowExtractorEP.EP_NAME.run {
        findFirstSafe { it.id == id }?.mode ?: findToolWindowFactory(id).let {
          when (it) {
            is ViewModelToolWindowFactory -> ToolWindowExtractorMode.PER_CLIENT
            else -> getDefaultMode(id, session)
          }
        }
      }
    }

    // Unsupported tool windows are disabled for the controller session
    return when {
      // This check applies to the result of every source, including a forced registry mode.
      session.isController && mode.isUnsupported -> ToolWindowExtractorMode.DISABLE
      else -> mode
    }
  }

  private fun getDefaultMode(id: String, session: ClientProjectSession): ToolWindowExtractorMode {

    // Tool windows that are supported only as mirrors
    when (id) {
      "Messages" -> return ToolWindowExtractorMode.MIRROR
      "make" -> return ToolWindowExtractorMode.MIRROR
      "sbt" -> return ToolWindowExtractorMode.MIRROR
      "sbt-shell-toolwindow" -> return ToolWindowExtractorMode.MIRROR
      "Commit" -> return ToolWindowExtractorMode.FALLBACK
      "Meet New UI" -> return ToolWindowExtractorMode.DISABLE
    }

    val appSession = session.appSession
    // The host and client branches are chosen by the application-level session, not by the project
    // session that was passed in.
    if (appSession.isController) {
      // Mode used for Host
      return when (id) {
        "Problems View" -> when {
          Registry.`is`("remoteDev.toolwindow.problems.lux.enabled") -> ToolWindowExtractorMode.PROJECTOR_INSTANCING
          else -> ToolWindowExtractorMode.PER_CLIENT
        }
        "Run" -> when {
          !Registry.`is`("remoteDev.toolwindow.run.lux.enabled") -> ToolWindowExtractorMode.MIRROR
          else -> ToolWindowExtractorMode.PROJECTOR_STEALING
        }
        "Debug" -> when {
          !BackendDebuggerHost.useLuxDebugger(appSession) -> ToolWindowExtractorMode.FALLBACK
          else -> ToolWindowExtractorMode.PROJECTOR_STEALING
        }
        "Structure" -> when {
          Registry.`is`("remoteDev.toolwindow.structure.lux.enabled") -> ToolWindowExtractorMode.PROJECTOR_INSTANCING
          else -> ToolWindowExtractorMode.FALLBACK
        }
        "TODO" -> when {
          Registry.`is`("todo.toolwindow.split") -> ToolWindowExtractorMode.FALLBACK
          else -> ToolWindowExtractorMode.PER_CLIENT
        }
        else -> ToolWindowExtractorMode.PROJECTOR_STEALING
      }
    }
    else {
      // Mode used for Clients and Remote development

      if (id == "Services" && Registry.`is`("codeWithMe.toolwindow.services.enabled")) {
        return ToolWindowExtractorMode.MIRROR
      }

      if (id == "Run") return ToolWindowExtractorMode.MIRROR

      if (id == "Problems View") return ToolWindowExtractorMode.PER_CLIENT

      if (id == "Structure") return ToolWindowExtractorMode.PER_CLIENT

      if (id == "TODO") return ToolWindowExtractorMode.PER_CLIENT
    }

    // Any id not matched above ends here, for example "Debug" asked for by a non-controller
    // session.
    return ToolWindowExtractorMode.UNSUPPORTED
  }

  /**
   * Only these two exact, case-sensitive ids count as safe.
   */
  fun isSafeToolWindow(id: String) = "Problems View" == id || "TODO" == id

  private fun getForcedMode(id: String): ToolWindowExtractorMode? {
    val value = Registry.stringValue("codeWithMe.toolwindow.force.extractor.mode")
    if (value.isEmpty()) return null
    // With limit 2, any further '=' stays in the mode name. Entries without '=' have size 1 and
    // are dropped by the filter below.
    val list = value.split(';').map { it.split('=', limit = 2) }
    return list
      .filter { it.size == 2 }
      .mapNotNull { (id2, modeName) ->
        if (id == id2.trim()) {
          try {
            // This non-local return leaves getForcedMode at the first matching entry that has a
            // valid mode name. An invalid name is only logged, so later entries for the same id
            // are still tried.
            return ToolWindowExtractorMode.valueOf(modeName.trim())
          }
          catch (e: IllegalArgumentException) {
            Logger.getInstance(BackendToolWindowModeProvider::class.java).warn(e)
          }
        }
        null
      }
      .firstOrNull()
  }

  /**
   * Returns message with supported tools depending on product code
   */
  fun getSupportedToolWindowsList(): String {
    return when {
      // CLion and AppCode share one message, and every other product gets the generic one.
      PlatformUtils.isCLion() || PlatformUtils.isAppCode() -> {
        SplitBackendBundle.message("permission.dialog.toolWindow.access.tooltip.clion")
      }
      else -> {
        SplitBackendBundle.message("permission.dialog.toolWindow.access.tooltip")
      }
    }
  }
}
