// Stand-in for the IDE platform: what a parameter info handler sees while it updates a shown hint.
package com.intellij.lang.parameterInfo;

import com.intellij.psi.PsiElement;

public interface UpdateParameterInfoContext {
  int getOffset();

  PsiElement getParameterOwner();

  void removeHint();
}
