// Stand-in for the IDE platform: a file that stands for another one (its origin).
package com.intellij.notebook.editor;

import com.intellij.openapi.vfs.VirtualFile;

public interface BackedVirtualFile {
  VirtualFile getOriginFile();
}
