/*
 * Provides a status bar icon that starts the split-mode restart for the project in the widget's
 * context when clicked. The factory ties availability, enablement and configurability to
 * isRunSplitAvailable. It enables the widget by default only when some open project is an IntelliJ
 * Platform project. createPresentation wraps each context in a new EnterSplitModeWidget.
 */
package com.jetbrains.rdserver.unattendedHost.customization.splitMode

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.IntelliJProjectUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.IconWidgetPresentation
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.WidgetPresentation
import com.intellij.openapi.wm.WidgetPresentationDataContext
import com.intellij.openapi.wm.WidgetPresentationFactory
import com.jetbrains.rdserver.SplitBackendBundle
import java.awt.event.MouseEvent
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

private const val SPLIT_WIDGET_ID = "EnterSplitModeWidget"

private class EnterSplitModeWidget(private val context: WidgetPresentationDataContext) : IconWidgetPresentation {

  /**
   * The flow emits one fixed icon and then completes, so the icon never changes.
   */
  override fun icon(): Flow<Icon> {
    return flow {
      emit(AllIcons.Modules.Split)
    }
  }

  override suspend fun getTooltipText(): String? {
    return SplitBackendBundle.message("widget.EnterSplitMode.text")
  }

  /**
   * Each click goes through the manager, which does nothing if split mode is already active.
   */
  override fun getClickConsumer(): (MouseEvent) -> Unit = {
    EnterSplitModeManager.runAppInSplitMode(context.project)
  }

}

class EnterSplitModeWidgetFactory : StatusBarWidgetFactory, WidgetPresentationFactory {

  override fun getId(): String = SPLIT_WIDGET_ID

  override fun getDisplayName(): String = SplitBackendBundle.message("widget.EnterSplitMode.text")

  /**
   * With no open projects, any() returns false, so the widget starts disabled even when the
   * restart is available.
   */
  override fun isEnabledByDefault(): Boolean = isRunSplitAvailable()
                                             && ProjectManager.getInstance().getOpenProjects().any { IntelliJProjectUtil.isIntelliJPlatformProject(it) }

  override fun isAvailable(project: Project): Boolean = isRunSplitAvailable()

  override fun canBeEnabledOn(statusBar: StatusBar): Boolean = isRunSplitAvailable()

  override fun isConfigurable(): Boolean = isRunSplitAvailable()

  override fun createPresentation(context: WidgetPresentationDataContext, scope: CoroutineScope): WidgetPresentation = EnterSplitModeWidget(context)
}
