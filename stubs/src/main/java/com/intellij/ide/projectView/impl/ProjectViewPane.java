// Stand-in for the IDE platform: the project view's "Project" pane, known here by its id.
package com.intellij.ide.projectView.impl;

public final class ProjectViewPane {
  public static final String ID = "ProjectPane";

  private ProjectViewPane() { }
}
