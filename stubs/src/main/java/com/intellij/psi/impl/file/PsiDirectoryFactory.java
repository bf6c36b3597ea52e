// Stand-in for the IDE platform: makes directory structure elements.
package com.intellij.psi.impl.file;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;

public final class PsiDirectoryFactory {
  private final Project project;

  private PsiDirectoryFactory(Project project) { this.project = project; }

  /**
   * A new factory per call; the platform's is a project service.
   */
  public static PsiDirectoryFactory getInstance(Project project) { return new PsiDirectoryFactory(project); }

  public PsiDirectory createDirectory(VirtualFile file) { return PsiManager.getInstance(project).findDirectory(file); }
}
