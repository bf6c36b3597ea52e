// Stand-in for the IDE platform: exits (or restarts) the IDE without asking.
package com.intellij.openapi.application;

import com.intellij.openapi.diagnostic.Logger;

public final class ExitStarter {
  private ExitStarter() { }

  public static void forceExitApplication(String reason, boolean restart) {
    Logger.getInstance(ExitStarter.class).info("Exit requested" + (restart ? " with restart" : "") + ": " + reason);
    Application app = ApplicationManager.getApplication();
    app.invokeLater(() -> app.exit(true, true, restart));
  }
}
