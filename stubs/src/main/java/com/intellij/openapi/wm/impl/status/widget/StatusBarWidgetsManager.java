// Stand-in for the IDE platform: puts the widgets of the statusBarWidgetFactory extensions on a project's status bar.
package com.intellij.openapi.wm.impl.status.widget;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.intellij.openapi.wm.WindowManager;

@Service(Service.Level.PROJECT)
public final class StatusBarWidgetsManager {
  private final Project project;

  public StatusBarWidgetsManager(Project project) { this.project = project; }

  public void updateAllWidgets() {
    for (StatusBarWidgetFactory factory : StatusBarWidgetFactory.EP_NAME.getExtensionList()) update(factory);
  }

  public void updateWidget(Class<? extends StatusBarWidgetFactory> factoryClass) {
    for (StatusBarWidgetFactory factory : StatusBarWidgetFactory.EP_NAME.getExtensionList()) {
      if (factoryClass.isInstance(factory)) update(factory);
    }
  }

  /** Removes the factory's widget and adds a new one when the factory is available and enabled. */
  private void update(StatusBarWidgetFactory factory) {
    StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
    if (statusBar == null) return;
    statusBar.removeWidget(factory.getId());
    // Only the factory default decides here; the platform's manager also consults the user's
    // widget settings.
    if (factory.isAvailable(project) && factory.isEnabledByDefault() && factory.canBeEnabledOn(statusBar)) {
      StatusBarWidget widget = factory.createWidget(project);
      statusBar.addWidget(widget, "", project);
    }
  }
}
