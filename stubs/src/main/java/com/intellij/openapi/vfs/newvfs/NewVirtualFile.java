// Stand-in for the IDE platform: a file of a managed file system, with a numeric id.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class NewVirtualFile extends VirtualFile {
  public abstract int getId();
}
