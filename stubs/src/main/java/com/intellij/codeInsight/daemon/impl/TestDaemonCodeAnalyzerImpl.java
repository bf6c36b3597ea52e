// Stand-in for the IDE platform: runs the analysis of one file synchronously, as tests do.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.List;

public class TestDaemonCodeAnalyzerImpl {
  private final Project project;

  public TestDaemonCodeAnalyzerImpl(Project project) { this.project = project; }

  /** Tells the daemon listeners about one pass over the editor and returns the highlights the document holds. */
  public List<HighlightInfo> runPasses(PsiFile file, Document document, TextEditor textEditor, int[] passesToIgnore,
                                       boolean canChangeDocument, boolean mustWaitForSmartMode, Runnable callbackWhileWaiting) {
    DaemonCodeAnalyzer.DaemonListener publisher = project.getMessageBus().syncPublisher(DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC);
    publisher.daemonStarting(List.of(textEditor));
    // This runs once here, while the platform calls it repeatedly while waiting for passes.
    if (callbackWhileWaiting != null) callbackWhileWaiting.run();
    publisher.daemonFinished(List.of(textEditor));
    return ((DaemonCodeAnalyzerImpl)DaemonCodeAnalyzer.getInstance(project)).getHighlights(document);
  }
}
