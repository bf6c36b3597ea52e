// Stand-in for the IDE platform: the part of an element that is its declaration (here the whole element, as there is no language structure).
package com.intellij.codeInsight.hint;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public final class DeclarationRangeUtil {
  private DeclarationRangeUtil() { }

  public static TextRange getPossibleDeclarationAtRange(PsiElement element) { return element.getTextRange(); }
}
