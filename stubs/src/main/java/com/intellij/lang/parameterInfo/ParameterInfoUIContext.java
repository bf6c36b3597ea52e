// Stand-in for the IDE platform: where a parameter info handler writes the presentation of one signature.
package com.intellij.lang.parameterInfo;

import com.intellij.psi.PsiElement;
import java.awt.Color;
import java.util.List;

public interface ParameterInfoUIContext {
  String setupUIComponentPresentation(String text, int highlightStartOffset, int highlightEndOffset, boolean isDisabled,
                                      boolean strikeout, boolean isDisabledBeforeHighlight, Color background);

  void setupSignatureHtmlPresentation(List<ParameterHtmlPresentation> parameters, int currentParameterIndex, String separator, boolean isDeprecated);

  void setupRawUIComponentPresentation(String htmlText);

  boolean isUIComponentEnabled();

  void setUIComponentEnabled(boolean enabled);

  int getCurrentParameterIndex();

  PsiElement getParameterOwner();

  boolean isSingleOverload();

  boolean isSingleParameterInfo();

  Color getDefaultParameterColor();

  /** One parameter of a signature, as HTML. */
  interface ParameterHtmlPresentation {
    String nameAndType();

    String defaultValue();

    boolean isMismatched();
  }
}
