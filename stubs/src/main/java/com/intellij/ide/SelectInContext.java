// Stand-in for the IDE platform: what to select in a view: a file of a project, and maybe an element in it.
package com.intellij.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface SelectInContext {
  Project getProject();

  VirtualFile getVirtualFile();

  /** The element in the file to select (a PSI element, ...), or the file itself. */
  Object getSelectorInFile();
}
