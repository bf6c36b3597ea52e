// Stand-in for the IDE platform: the statuses of a project's files, as the status providers tell them; unchanged where none does.
package com.intellij.openapi.vcs;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vcs.impl.FileStatusProvider;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FileStatusManager {
  private static final FileStatusManager instance = new FileStatusManager();
  private final List<FileStatusListener> listeners = new CopyOnWriteArrayList<>();

  private FileStatusManager() { }

  public static FileStatusManager getInstance(Project project) { return instance; }

  public FileStatus getStatus(VirtualFile file) {
    for (FileStatusProvider provider : FileStatusProvider.EP_NAME.getExtensionList()) {
      FileStatus status = provider.getFileStatus(file);
      if (status != null) return status;
    }
    return FileStatus.NOT_CHANGED;
  }

  /** Tells the listeners that statuses may have changed, e.g. after the providers' state did. */
  public void fileStatusesChanged() {
    for (FileStatusListener listener : listeners) listener.fileStatusesChanged();
  }

  public void addFileStatusListener(FileStatusListener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }
}
