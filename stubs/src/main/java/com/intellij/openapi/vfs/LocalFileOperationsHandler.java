// Stand-in for the IDE platform: may take over or refuse (by throwing) operations on local files; false leaves them to the file system.
package com.intellij.openapi.vfs;

import java.io.IOException;

public interface LocalFileOperationsHandler {
  boolean delete(VirtualFile file) throws IOException;

  boolean move(VirtualFile file, VirtualFile toDir) throws IOException;

  boolean copyFile(VirtualFile file, VirtualFile toDir, String copyName) throws IOException;

  boolean rename(VirtualFile file, String newName) throws IOException;

  boolean createFile(VirtualFile dir, String name) throws IOException;

  boolean createDirectory(VirtualFile dir, String name) throws IOException;
}
