// Stand-in for the IDE platform: a source of setting values the settings controller asks (extension point com.intellij.settingsController).
package com.intellij.platform.settings;

import com.intellij.openapi.project.Project;

public interface DelegatedSettingsController {
  <T> GetResult getItem(SettingDescriptor<T> key);

  <T> SetResult setItem(SettingDescriptor<T> key, T value);

  /** The controller of a project's settings. */
  DelegatedSettingsController createProjectController(Project project);
}
