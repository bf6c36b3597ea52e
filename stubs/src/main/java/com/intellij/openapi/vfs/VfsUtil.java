// Stand-in for the IDE platform: helpers over the virtual file system.
package com.intellij.openapi.vfs;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class VfsUtil {
  private VfsUtil() { }

  /** The file for a path; with refresh, its state is read from disk again first. */
  public static VirtualFile findFileByIoFile(File file, boolean refreshIfNeeded) {
    // A path the file system does not know yet gives null here even with refresh, unlike the
    // platform.
    VirtualFile result = LocalFileSystem.getInstance().findFileByIoFile(file);
    if (result != null && refreshIfNeeded) LocalFileSystem.getInstance().refreshFiles(List.of(result), false);
    return result;
  }

  /** Refreshes at once: there is no background refresh queue here, so async is taken as sync, and children are always read anew. */
  public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile... files) {
    LocalFileSystem.getInstance().refreshFiles(Arrays.asList(files), recursive);
  }
}
