// Stand-in for the IDE platform: tells the status of a file (e.g. from version control); null when it has none to tell.
package com.intellij.openapi.vcs.impl;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileStatusProvider {
  ExtensionPointName<FileStatusProvider> EP_NAME = new ExtensionPointName<>("com.intellij.vcs.fileStatusProvider", FileStatusProvider.class);

  FileStatus getFileStatus(VirtualFile file);
}
