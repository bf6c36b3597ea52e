// Stand-in for the IDE platform: changes the analysis level of a file and analyzes it again.
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class HighlightLevelUtil {
  private HighlightLevelUtil() { }

  public static void forceRootHighlighting(PsiElement root, FileHighlightingSetting level) {
    HighlightingSettingsPerFile.getInstance(root.getProject()).setHighlightingSettingForRoot(root, level);
    PsiFile file = root.getContainingFile();
    if (file != null) DaemonCodeAnalyzer.getInstance(root.getProject()).restart(file, "forceRootHighlighting");
  }
}
