// Stand-in for the IDE platform: tells which project view pane is current (a project service; the project view's own, unless replaced).
package com.intellij.ide.projectView.impl;

import com.intellij.ide.projectView.ProjectView;
import com.intellij.openapi.project.Project;

public interface ProjectViewCurrentPaneProvider {
  static ProjectViewCurrentPaneProvider getInstance(Project project) {
    ProjectViewCurrentPaneProvider overridden = project.getService(ProjectViewCurrentPaneProvider.class);
    return overridden != null ? overridden : () -> ProjectView.getInstance(project).getCurrentViewId();
  }

  String getCurrentPaneId();
}
