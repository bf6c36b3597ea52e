// Stand-in for the IDE platform: pops up completion and parameter info by itself while typing.
package com.intellij.codeInsight;

import com.intellij.codeInsight.hint.ParameterInfoControllerBase;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

@Service(Service.Level.PROJECT)
public final class AutoPopupController {
  public AutoPopupController(Project project) { }

  public static AutoPopupController getInstance(Project project) { return project.getService(AutoPopupController.class); }

  /** Shows the parameter info hints of the editor again; a hint exists only where a controller was made for the call. */
  public void autoPopupParameterInfo(Editor editor, PsiElement highlightedMethod) {
    for (ParameterInfoControllerBase controller : ParameterInfoControllerBase.getAllControllers(editor)) {
      if (!controller.isHintShown(true)) controller.showHint(false, false);
    }
  }
}
