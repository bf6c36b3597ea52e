// Stand-in for the IDE platform: the numeric id of a managed file.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.NewVirtualFile;

public final class FileIdAdapter {
  private static final FileIdAdapter instance = new FileIdAdapter();

  public static FileIdAdapter getInstance() { return instance; }

  /** The file's id, or -1 for files that have none. */
  public int getId(VirtualFile file) { return file instanceof NewVirtualFile f ? f.getId() : -1; }
}
