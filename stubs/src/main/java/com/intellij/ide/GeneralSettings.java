// Stand-in for the IDE platform: the general IDE settings.
package com.intellij.ide;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

@Service
public final class GeneralSettings {
  /**
   * This is kept in memory only, unlike the platform, which saves it across restarts.
   */
  private boolean saveOnFrameDeactivation = true;

  public static GeneralSettings getInstance() { return ApplicationManager.getApplication().getService(GeneralSettings.class); }

  public boolean isSaveOnFrameDeactivation() { return saveOnFrameDeactivation; }

  public void setSaveOnFrameDeactivation(boolean value) { saveOnFrameDeactivation = value; }
}
