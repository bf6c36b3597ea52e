// Stand-in for the IDE platform: a directory as a structure element.
package com.intellij.psi;

public interface PsiDirectory extends PsiFileSystemItem { }
