// Stand-in for the IDE platform: the state of one parameter info hint (the candidate signatures, the highlighted one, the current parameter).
package com.intellij.codeInsight.hint;

import com.intellij.lang.parameterInfo.ParameterInfoHandler;
import com.intellij.psi.PsiElement;

import java.util.BitSet;

public class ParameterInfoControllerData {
  @SuppressWarnings("rawtypes")
  public final ParameterInfoHandler handler;
  public Object[] descriptors;
  public Object highlighted;
  public int currentParameterIndex = -1;
  public PsiElement parameterOwner;
  private final BitSet disabled = new BitSet();

  public ParameterInfoControllerData(ParameterInfoHandler<? extends PsiElement, ?> handler) { this.handler = handler; }

  public boolean isDescriptorEnabled(int index) { return !disabled.get(index); }

  public void setDescriptorEnabled(int index, boolean enabled) { disabled.set(index, !enabled); }
}
