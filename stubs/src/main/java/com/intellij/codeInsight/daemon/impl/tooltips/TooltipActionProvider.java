// Stand-in for the IDE platform: picks the action an error tooltip offers, the first available fix of the highlight.
package com.intellij.codeInsight.daemon.impl.tooltips;

import com.intellij.codeInsight.daemon.impl.DaemonTooltipAction;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.TooltipAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilBase;

public final class TooltipActionProvider {
  private TooltipActionProvider() { }

  public static TooltipAction calcTooltipAction(HighlightInfo info, Project project, Editor editor) {
    PsiFile file = PsiUtilBase.getPsiFileInEditor(editor, project);
    if (file == null) return null;
    for (HighlightInfo.IntentionActionDescriptor fix : info.getFixes()) {
      if (fix.getAction().isAvailable(project, editor, file)) return new DaemonTooltipAction(fix.getAction().getText(), info.getStartOffset());
    }
    return null;
  }
}
