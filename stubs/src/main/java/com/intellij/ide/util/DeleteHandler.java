// Stand-in for the IDE platform: deletes PSI elements, here the files and directories they stand for.
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;

public final class DeleteHandler {
  private static final Logger LOG = Logger.getInstance(DeleteHandler.class);

  private DeleteHandler() { }

  /** Whether there is something to delete and all of it can be: valid, writable files and directories. */
  public static boolean shouldEnableDeleteAction(PsiElement[] elements) {
    if (elements == null || elements.length == 0) return false;
    for (PsiElement element : elements) {
      if (!(element instanceof PsiFileSystemItem item) || !item.isValid()) return false;
      VirtualFile file = item.getVirtualFile();
      if (file == null || !file.isWritable()) return false;
    }
    return true;
  }

  /** Deletes the elements' files and directories in a write action, through the file system, whose operation handlers may refuse. */
  public static void deletePsiElement(PsiElement[] elements, Project project) {
    if (!shouldEnableDeleteAction(elements)) return;
    // Deletes at once, where the platform first asks the user to confirm.
    ApplicationManager.getApplication().runWriteAction(() -> {
      for (PsiElement element : elements) {
        VirtualFile file = ((PsiFileSystemItem)element).getVirtualFile();
        try {
          file.delete(DeleteHandler.class);
        }
        catch (Exception e) {
          LOG.warn("Cannot delete " + file, e);
        }
      }
    });
  }
}
