// Stand-in for the IDE platform: a usage target that is an element of the code.
package com.intellij.usages;

import com.intellij.psi.PsiElement;

public interface PsiElementUsageTarget extends UsageTarget {
  PsiElement getElement();
}
