// Stand-in for the IDE platform: the registry of managed files by id, created once per run.
package com.intellij.openapi.vfs.newvfs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ManagingFS {
  private static final ManagingFS instance = new ManagingFS();
  private final long creationTimestamp = System.currentTimeMillis();
  private final AtomicInteger ids = new AtomicInteger();
  private final Map<Integer, NewVirtualFile> files = new ConcurrentHashMap<>();

  private ManagingFS() { }

  public static ManagingFS getInstance() { return instance; }

  public long getCreationTimestamp() { return creationTimestamp; }

  /** Gives a new file its id; the file answers it from getId() from then on. */
  public int register(NewVirtualFile file) {
    // Ids start from 1 on every run here; the platform keeps them across restarts.
    int id = ids.incrementAndGet();
    files.put(id, file);
    return id;
  }

  public NewVirtualFile findFileById(int id) {
    NewVirtualFile file = files.get(id);
    return file != null && file.isValid() ? file : null;
  }

  /** Content is written to disk at once here, so nothing is ever pending. */
  public void flushPendingUpdates() { }
}
