// Stand-in for the IDE platform: a file system of virtual files, named by its protocol.
package com.intellij.openapi.vfs;

public abstract class VirtualFileSystem {
  public abstract String getProtocol();

  public abstract VirtualFile findFileByPath(String path);

  /** Creates an empty file in [dir]; file systems that cannot do so refuse. */
  public VirtualFile createChildFile(Object requestor, VirtualFile dir, String name) throws java.io.IOException {
    throw new java.io.IOException(getProtocol() + " file system does not create files");
  }

  /** Moves [file] into [newParent]; file systems that cannot do so refuse. */
  public void moveFile(Object requestor, VirtualFile file, VirtualFile newParent) throws java.io.IOException {
    throw new java.io.IOException(getProtocol() + " file system does not move files");
  }

  /** Copies [file] into [newParent] under [copyName]; file systems that cannot do so refuse. */
  public VirtualFile copyFile(Object requestor, VirtualFile file, VirtualFile newParent, String copyName) throws java.io.IOException {
    throw new java.io.IOException(getProtocol() + " file system does not copy files");
  }

  /** Deletes [file] and, for a directory, all below it; file systems that cannot do so refuse. */
  public void deleteFile(Object requestor, VirtualFile file) throws java.io.IOException {
    throw new java.io.IOException(getProtocol() + " file system does not delete files");
  }
}
