/*
 * Registers the monolith-mode status bar widget. Availability, default enabling, per-status-bar
 * enabling and configurability all return isRunMonolithAvailable, so they change together. It
 * shares the ID constant with the widget and creates one EnterMonolithModeWidget per project.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.jetbrains.rdserver.SplitBackendBundle
import org.jetbrains.annotations.Nls

class EnterMonolithModeWidgetFactory : StatusBarWidgetFactory {
  override fun getId(): String = ID
  override fun getDisplayName(): @Nls(capitalization = Nls.Capitalization.Sentence) String {
    return SplitBackendBundle.message("widget.EnterMonolithMode.text")
  }

  override fun isEnabledByDefault(): Boolean = isRunMonolithAvailable()
  /**
   * The project argument is ignored; the answer is application-wide.
   */
  override fun isAvailable(project: Project): Boolean = isRunMonolithAvailable()

  override fun canBeEnabledOn(statusBar: StatusBar) = isRunMonolithAvailable()

  override fun isConfigurable() = isRunMonolithAvailable()

  override fun createWidget(project: Project): StatusBarWidget {
    return EnterMonolithModeWidget(project)
  }
}
