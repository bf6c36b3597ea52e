// Stand-in for the IDE platform: finds the module an element belongs to.
package com.intellij.openapi.module;

import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;

public final class ModuleUtilCore {
  private ModuleUtilCore() { }

  public static Module findModuleForPsiElement(PsiElement element) {
    PsiFileSystemItem item = element instanceof PsiFileSystemItem i ? i : element.getContainingFile();
    VirtualFile file = item == null ? null : item.getVirtualFile();
    // Any content file belongs to the project's single module; the platform looks up the module
    // whose content roots hold the file.
    if (file == null || !FileIndexFacade.getInstance(element.getProject()).isInContent(file)) return null;
    return ModuleManager.getInstance(element.getProject()).getModules()[0];
  }
}
