// Stand-in for the IDE platform: a file system of virtual files, named by its protocol.
package com.intellij.openapi.vfs;

public abstract class VirtualFileSystem {
  public abstract String getProtocol();

  public abstract VirtualFile findFileByPath(String path);
}
