// Stand-in for the IDE platform: a file or directory as a structure element.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

public interface PsiFileSystemItem extends PsiElement, Navigatable {
  VirtualFile getVirtualFile();

  String getName();
}
