// Stand-in for the IDE platform: project helpers.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectUtil {
  private ProjectUtil() { }

  /** The project's base directory in the file system. */
  public static VirtualFile guessProjectDir(Project project) {
    String basePath = project.getBasePath();
    return basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
  }
}
