/*
 * A project's status bar widget that uses the shared ID constant and builds a new
 * EnterMonolithModeWidgetPresentation for its project on each call.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget

internal class EnterMonolithModeWidget(private val project: Project) : StatusBarWidget {

  override fun ID(): String = ID

  override fun getPresentation(): StatusBarWidget.WidgetPresentation {
    return EnterMonolithModeWidgetPresentation(project)
  }
}
