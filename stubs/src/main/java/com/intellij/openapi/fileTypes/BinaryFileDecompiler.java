// Stand-in for the IDE platform: turns a binary file into text to show.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;

public interface BinaryFileDecompiler {
  CharSequence decompile(VirtualFile file);
}
