// Stand-in for the IDE platform: helpers about project roots.
package com.intellij.ide.projectView.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectRootsUtil {
  private ProjectRootsUtil() { }

  /** The name of the unloaded module whose content root the file is; the module manager here keeps no unloaded modules, so there is none. */
  public static String findUnloadedModuleByContentRoot(VirtualFile root, Project project) { return null; }
}
