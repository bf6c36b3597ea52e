// Stand-in for the IDE platform: the main window of a project (here a plain holder: no window can be shown headless).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface IdeFrame {
  Project getProject();

  StatusBar getStatusBar();
}
