package com.jetbrains.rdserver.unattendedHost.customization

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * How this host was started: in split mode the host launches its own frontend, which connects as
 * the controller; a host started plainly runs as a monolith.
 */
@Service
class SplitModeCustomization {
  /** Set by the launcher that starts the host in split mode (the "splitMode" main argument). */
  fun isFrontendStartedFromBackend(): Boolean = java.lang.Boolean.getBoolean("idea.split.mode")

  companion object {
    // Lets Java call SplitModeCustomization.getInstance() as a static method.
    @JvmStatic
    fun getInstance(): SplitModeCustomization = service()

    // The same service as getInstance(); the getter is named instance() for Java callers.
    val instance: SplitModeCustomization
      @JvmName("instance") get() = getInstance()
  }
}
