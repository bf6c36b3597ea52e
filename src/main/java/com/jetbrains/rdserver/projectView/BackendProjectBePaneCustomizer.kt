package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.openapi.extensions.ProjectExtensionPointName

/**
 * Customizes a project view pane that is sent to clients as a converted component (not async).
 */
interface BackendProjectBePaneCustomizer {
  companion object {
    /**
     * Project-level extension point, so implementations are looked up per project.
     */
    val EP_NAME: ProjectExtensionPointName<BackendProjectBePaneCustomizer> =
      ProjectExtensionPointName("com.intellij.rdserver.backendProjectBePaneCustomizer", BackendProjectBePaneCustomizer::class.java)
  }

  /**
   * Whether this customizer handles the pane at all; [popupActionGroup] only matters for panes it
   * accepts.
   */
  fun isApplicable(pane: AbstractProjectViewPane): Boolean

  /** The id of the action group shown as the pane's context menu on the client. */
  val popupActionGroup: String
}
