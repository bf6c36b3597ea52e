// Stand-in for the IDE platform: the statuses of a project's files; with no version control integrated every file is unchanged.
package com.intellij.openapi.vcs;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FileStatusManager {
  private static final FileStatusManager instance = new FileStatusManager();
  private final List<FileStatusListener> listeners = new CopyOnWriteArrayList<>();

  private FileStatusManager() { }

  public static FileStatusManager getInstance(Project project) { return instance; }

  public FileStatus getStatus(VirtualFile file) { return FileStatus.NOT_CHANGED; }

  public void addFileStatusListener(FileStatusListener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }
}
