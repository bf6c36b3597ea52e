// Stand-in for the IDE platform: a file as a structure element (here a file with no inner structure).
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;

public interface PsiFile extends PsiFileSystemItem {
  PsiDirectory getContainingDirectory();

  FileType getFileType();

  FileViewProvider getViewProvider();
}
