// Stand-in for the IDE platform: deletes PSI elements, here the files and directories they stand for.
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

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

  /** Deletes the elements' files and directories in a write action; the file system hears they are gone. */
  public static void deletePsiElement(PsiElement[] elements, Project project) {
    if (!shouldEnableDeleteAction(elements)) return;
    ApplicationManager.getApplication().runWriteAction(() -> {
      List<VirtualFile> deleted = new ArrayList<>();
      for (PsiElement element : elements) {
        VirtualFile file = ((PsiFileSystemItem)element).getVirtualFile();
        try (Stream<Path> paths = Files.walk(file.toNioPath())) {
          for (Path path : (Iterable<Path>)paths.sorted(Comparator.reverseOrder())::iterator) Files.delete(path);
          deleted.add(file);
        }
        catch (IOException e) {
          LOG.warn("Cannot delete " + file, e);
        }
      }
      LocalFileSystem.getInstance().refreshFiles(deleted, true);
    });
  }
}
