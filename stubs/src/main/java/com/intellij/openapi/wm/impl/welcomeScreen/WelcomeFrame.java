// Stand-in for the IDE platform: the welcome window shown when no project is open; it cannot be shown headless.
package com.intellij.openapi.wm.impl.welcomeScreen;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.ProjectManager;

public final class WelcomeFrame {
  public static void showIfNoProjectOpened() {
    if (ProjectManager.getInstance().getOpenProjects().length == 0) {
      Logger.getInstance(WelcomeFrame.class).info("No project is open; the welcome screen cannot be shown on a headless host");
    }
  }
}
