// Stand-in for the IDE platform: whether files belong to a project's content (under its content roots) or to libraries (none here).
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class FileIndexFacade {
  private final Project project;

  private FileIndexFacade(Project project) { this.project = project; }

  public static FileIndexFacade getInstance(Project project) { return new FileIndexFacade(project); }

  public boolean isInContent(VirtualFile file) {
    String path = file.getPath();
    for (VirtualFile root : ProjectRootManager.getInstance(project).getContentRoots()) {
      if (path.equals(root.getPath()) || path.startsWith(root.getPath() + "/")) return true;
    }
    return false;
  }

  /**
   * Always false here, unlike the platform's library-root check.
   */
  public boolean isInLibrary(VirtualFile file) { return false; }
}
