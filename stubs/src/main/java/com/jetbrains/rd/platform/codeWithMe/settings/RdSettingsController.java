// Stand-in for the protocol library's IDE integration: a settings controller whose values live in the settings storage of the client the code runs for.
package com.jetbrains.rd.platform.codeWithMe.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;
import com.intellij.platform.settings.DelegatedSettingsController;
import com.intellij.platform.settings.GetResult;
import com.intellij.platform.settings.SetResult;
import com.intellij.platform.settings.SettingDescriptor;

public abstract class RdSettingsController implements DelegatedSettingsController {
  /** The project whose settings it controls, else the application. */
  protected final ComponentManager componentManager;

  protected RdSettingsController(Project project) {
    componentManager = project != null ? project : ApplicationManager.getApplication();
  }

  /** The storage of the client the code runs for; null when there is none. */
  public abstract RdSettingsStorageService getStorageService();

  @Override
  public <T> GetResult getItem(SettingDescriptor<T> key) {
    RdSettingsStorageService storage = getStorageService();
    return storage == null ? GetResult.Companion.inapplicable() : storage.getItem(key);
  }

  @Override
  public <T> SetResult setItem(SettingDescriptor<T> key, T value) {
    RdSettingsStorageService storage = getStorageService();
    if (storage == null) return SetResult.Companion.inapplicable();
    return storage.setItem(key, value) ? SetResult.Companion.done() : SetResult.Companion.forbid();
  }
}
