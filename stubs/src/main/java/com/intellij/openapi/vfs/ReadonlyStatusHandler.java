// Stand-in for the IDE platform: makes read-only files writable on request.
package com.intellij.openapi.vfs;

import com.intellij.openapi.project.Project;
import java.util.Collection;

public final class ReadonlyStatusHandler {
  private static final ReadonlyStatusHandler instance = new ReadonlyStatusHandler();

  private ReadonlyStatusHandler() { }

  /** The same for every project: writability is a property of the files. */
  public static ReadonlyStatusHandler getInstance(Project project) { return instance; }

  /** Clears the read-only flag of local files on disk; the refresh that follows publishes the change. */
  public void ensureFilesWritable(Collection<? extends VirtualFile> files) {
    for (VirtualFile file : files) {
      if (!file.isWritable() && file.isInLocalFileSystem()) file.toNioPath().toFile().setWritable(true);
    }
    LocalFileSystem.getInstance().refreshFiles(files, false);
  }
}
