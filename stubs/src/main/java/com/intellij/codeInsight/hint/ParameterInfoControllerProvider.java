// Stand-in for the IDE platform: makes the controller of a parameter info hint for an editor; the first provider that answers wins.
package com.intellij.codeInsight.hint;

import com.intellij.lang.parameterInfo.ParameterInfoHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public interface ParameterInfoControllerProvider {
  ExtensionPointName<ParameterInfoControllerProvider> EP_NAME =
    new ExtensionPointName<>("com.intellij.codeInsight.parameterInfo.controller.provider", ParameterInfoControllerProvider.class);

  /** The controller for this editor, or null when this provider does not serve it. */
  ParameterInfoControllerBase create(Project project, Editor editor, int lbraceOffset, Object[] descriptors, Object highlighted,
                                     PsiElement parameterOwner, ParameterInfoHandler<? extends PsiElement, ?> handler,
                                     boolean showHint, boolean requestFocus);

  /** Shows parameter info in the editor through the first provider that makes a controller for it; null when none does. */
  static ParameterInfoControllerBase createParameterInfoController(Project project, Editor editor, int lbraceOffset, Object[] descriptors,
                                                                   Object highlighted, PsiElement parameterOwner,
                                                                   ParameterInfoHandler<? extends PsiElement, ?> handler,
                                                                   boolean showHint, boolean requestFocus) {
    for (ParameterInfoControllerProvider provider : EP_NAME.getExtensionList()) {
      ParameterInfoControllerBase controller =
        provider.create(project, editor, lbraceOffset, descriptors, highlighted, parameterOwner, handler, showHint, requestFocus);
      if (controller != null) return controller;
    }
    return null;
  }
}
