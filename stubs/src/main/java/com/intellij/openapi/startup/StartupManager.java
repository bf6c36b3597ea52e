// Stand-in for the IDE platform: runs work once a project is initialized; projects here are initialized when opened.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public class StartupManager {
  private final Project project;

  private StartupManager(Project project) { this.project = project; }

  public static StartupManager getInstance(Project project) { return new StartupManager(project); }

  public void runWhenProjectIsInitialized(Runnable runnable) {
    if (!project.isDisposed()) runnable.run();
  }
}
