// Stand-in for the IDE platform: project window helpers (a project service the plugin replaces).
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;
import javax.swing.JFrame;

public class ProjectUtilService {
  protected final Project project;

  public ProjectUtilService(Project project) { this.project = project; }

  /** Brings the project's frame, if it has one, to front. */
  public void focusProjectWindow(boolean stealFocusIfAppInactive) {
    JFrame frame = WindowManager.getInstance().getFrame(project);
    if (frame != null) frame.toFront();
  }
}
