// Stand-in for the IDE platform: the analysis status shown at the top of an editor's error stripe.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightingSettingsPerFile;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.ErrorStripeRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.io.storage.HeavyProcessLatch;

public class TrafficLightRenderer implements ErrorStripeRenderer {
  private final Project project;
  private final Document document;

  public TrafficLightRenderer(Project project, Document document) {
    this.project = project;
    this.document = document;
  }

  /** Analysis here finishes as soon as it starts, so the status is finished unless the file is not analyzed at all, or a
   *  heavy process holds analysis back. */
  public DaemonCodeAnalyzerStatus getDaemonCodeAnalyzerStatus() {
    DaemonCodeAnalyzerStatus status = new DaemonCodeAnalyzerStatus();
    HeavyProcessLatch.Operation heavy = HeavyProcessLatch.INSTANCE.getRunningOperation();
    if (heavy != null) {
      status.reasonWhySuspended = heavy.getDisplayName();
      status.heavyProcessType = heavy.getType();
    }
    PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
    if (file == null) {
      status.reasonWhyDisabled = "No file";
    }
    else if (HighlightingSettingsPerFile.getInstance(project).getHighlightingSettingForRoot(file) == FileHighlightingSetting.SKIP_HIGHLIGHTING) {
      status.reasonWhyDisabled = "Highlighting is turned off for this file";
    }
    status.errorAnalyzingFinished = status.reasonWhyDisabled == null && heavy == null;
    return status;
  }

  public static class DaemonCodeAnalyzerStatus {
    public String reasonWhyDisabled;
    public String reasonWhySuspended;
    public HeavyProcessLatch.Type heavyProcessType;
    public boolean errorAnalyzingFinished;
  }
}
