// Stand-in for the IDE platform: an element of a program's structure tree.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

public interface PsiElement extends UserDataHolder {
  Project getProject();

  PsiFile getContainingFile();

  TextRange getTextRange();

  String getText();

  boolean isValid();
}
