// Stand-in for the IDE platform: the version control roots of a project (none are mapped here: no version control is integrated).
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;

public final class ProjectLevelVcsManager {
  private static final ProjectLevelVcsManager instance = new ProjectLevelVcsManager();

  private ProjectLevelVcsManager() { }

  public static ProjectLevelVcsManager getInstance(Project project) { return instance; }

  public VcsRoot[] getAllVcsRoots() { return new VcsRoot[0]; }
}
