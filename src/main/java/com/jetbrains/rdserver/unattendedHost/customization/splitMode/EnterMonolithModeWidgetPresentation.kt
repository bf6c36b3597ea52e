/*
 * Icon presentation for the monolith-mode widget. It shows the split-modules icon with the widget
 * title as its tooltip, and a click calls EnterMonolithModeManager.runInMonolithMode for its
 * project.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.util.Consumer
import com.jetbrains.rdserver.SplitBackendBundle

import java.awt.event.MouseEvent

import javax.swing.Icon

internal class EnterMonolithModeWidgetPresentation(private val project: Project) : StatusBarWidget.IconPresentation {
  override fun getIcon(): Icon {
    return AllIcons.Modules.Split
  }

  override fun getTooltipText(): String {
    return SplitBackendBundle.message("widget.EnterMonolithMode.text")
  }

  override fun getClickConsumer(): Consumer<MouseEvent> {
    // The mouse event itself is ignored, so every click starts the same checks and confirmation
    // flow.
    return Consumer<MouseEvent> { EnterMonolithModeManager.runInMonolithMode(project) }
  }
}
