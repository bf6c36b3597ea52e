// Stand-in for the IDE platform: the content roots of a project: its base directory.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectRootManager {
  private final Project project;

  private ProjectRootManager(Project project) { this.project = project; }

  public static ProjectRootManager getInstance(Project project) { return new ProjectRootManager(project); }

  /**
   * Base directory only, not every module's content roots.
   */
  public VirtualFile[] getContentRoots() {
    VirtualFile base = project.getBasePath() == null ? null : LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
    return base == null ? new VirtualFile[0] : new VirtualFile[]{base};
  }
}
