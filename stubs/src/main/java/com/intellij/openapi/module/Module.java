// Stand-in for the IDE platform: a module of a project.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface Module {
  String getName();

  Project getProject();

  /** The module's descriptor file, or null when it has none on disk. */
  VirtualFile getModuleFile();

  String getModuleFilePath();
}
