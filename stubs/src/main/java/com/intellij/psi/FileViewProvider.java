// Stand-in for the IDE platform: what a structure file is built from: its virtual file.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileViewProvider {
  VirtualFile getVirtualFile();
}
