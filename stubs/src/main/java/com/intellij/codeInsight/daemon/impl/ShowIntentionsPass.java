// Stand-in for the IDE platform: collects the quick fixes offered at an offset from the highlights kept there.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

public final class ShowIntentionsPass {
  private ShowIntentionsPass() { }

  /** The available fixes of every highlight that covers the offset; the pass id is not tracked here, so -1 and any id mean all. */
  public static List<HighlightInfo.IntentionActionDescriptor> getAvailableFixes(Editor editor, PsiFile file, int passId, int offset) {
    List<HighlightInfo.IntentionActionDescriptor> result = new ArrayList<>();
    DaemonCodeAnalyzerImpl daemon = (DaemonCodeAnalyzerImpl)DaemonCodeAnalyzer.getInstance(file.getProject());
    for (HighlightInfo info : daemon.getHighlights(editor.getDocument())) {
      if (info.getFixStartOffset() > offset || offset > info.getFixEndOffset()) continue;
      for (HighlightInfo.IntentionActionDescriptor fix : info.getFixes()) {
        if (fix.getAction().isAvailable(file.getProject(), editor, file)) result.add(fix);
      }
    }
    return result;
  }
}
