// Stand-in for the IDE platform: structure helpers for files.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;

public final class PsiUtilCore {
  private PsiUtilCore() { }

  public static PsiFileSystemItem findFileSystemItem(Project project, VirtualFile file) {
    // Disposed projects are not refused here, unlike the platform's helper.
    if (project == null || file == null) return null;
    PsiManager manager = PsiManager.getInstance(project);
    return file.isDirectory() ? manager.findDirectory(file) : manager.findFile(file);
  }
}
