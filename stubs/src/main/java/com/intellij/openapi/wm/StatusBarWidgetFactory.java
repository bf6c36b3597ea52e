// Stand-in for the IDE platform: makes a status bar widget for a project (extension point statusBarWidgetFactory).
package com.intellij.openapi.wm;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

public interface StatusBarWidgetFactory {
  ExtensionPointName<StatusBarWidgetFactory> EP_NAME =
    new ExtensionPointName<>("com.intellij.statusBarWidgetFactory", StatusBarWidgetFactory.class);

  String getId();

  String getDisplayName();

  default boolean isAvailable(Project project) { return true; }

  default boolean isEnabledByDefault() { return true; }

  default boolean canBeEnabledOn(StatusBar statusBar) { return true; }

  default boolean isConfigurable() { return true; }

  /** By default a widget that only carries the factory's id (its presentation comes from elsewhere, e.g. a WidgetPresentationFactory). */
  default StatusBarWidget createWidget(Project project) {
    String id = getId();
    return () -> id;
  }
}
