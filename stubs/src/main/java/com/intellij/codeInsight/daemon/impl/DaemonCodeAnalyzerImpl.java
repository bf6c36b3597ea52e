// Stand-in for the IDE platform: the code analyzer; it computes nothing itself but keeps the highlight infos set for each document as highlighters of the document's markup.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.ex.util.LayeredTextAttributes;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Service(Service.Level.PROJECT)
public class DaemonCodeAnalyzerImpl extends DaemonCodeAnalyzer {
  private final Project project;

  public DaemonCodeAnalyzerImpl(Project project) { this.project = project; }

  @Override
  public void restart(Object reason) { run(Arrays.asList(FileEditorManager.getInstance(project).getAllEditors())); }

  @Override
  public void restart(PsiFile file, Object reason) {
    List<FileEditor> editors = new ArrayList<>();
    for (FileEditor editor : FileEditorManager.getInstance(project).getAllEditors()) {
      if (file.getVirtualFile() != null && file.getVirtualFile().equals(editor.getFile())) editors.add(editor);
    }
    run(editors);
  }

  /** A pass over the editors: the infos already set are the result, so it finishes at once. */
  private void run(List<FileEditor> editors) {
    DaemonListener publisher = project.getMessageBus().syncPublisher(DAEMON_EVENT_TOPIC);
    publisher.daemonStarting(editors);
    publisher.daemonFinished(editors);
  }

  /**
   * Replaces the highlight infos of a document: each becomes a highlighter of the document's markup, styled by its key laid
   * over the text's own styles, with the info as its error stripe tooltip.
   */
  public void setHighlights(Document document, List<HighlightInfo> infos) {
    MarkupModelEx markup = (MarkupModelEx)DocumentMarkupModel.forDocument(document, project, true);
    for (HighlightInfo old : getHighlights(document)) markup.removeHighlighter(old.getHighlighter());
    for (HighlightInfo info : infos) {
      TextAttributesKey key = info.getForcedTextAttributesKey();
      info.setHighlighter(markup.addRangeHighlighterAndChangeAttributes(
        key, info.getStartOffset(), info.getEndOffset(), info.getLayer(), HighlighterTargetArea.EXACT_RANGE, false, highlighter -> {
          highlighter.setTextAttributes(new LayeredTextAttributes(key == null ? new TextAttributesKey[0] : new TextAttributesKey[]{key}));
          highlighter.setErrorStripeTooltip(info);
        }));
    }
  }

  public List<HighlightInfo> getHighlights(Document document) {
    List<HighlightInfo> result = new ArrayList<>();
    MarkupModelEx markup = (MarkupModelEx)DocumentMarkupModel.forDocument(document, project, false);
    if (markup == null) return result;
    for (RangeHighlighter highlighter : markup.getAllHighlighters()) {
      HighlightInfo info = HighlightInfo.fromRangeHighlighter(highlighter);
      if (info != null && highlighter.isValid()) result.add(info);
    }
    return result;
  }

  /** The narrowest info whose range (or fix range, if asked) holds the offset. */
  public HighlightInfo findHighlightByOffset(Document document, int offset, boolean includeFixRange) {
    HighlightInfo best = null;
    for (HighlightInfo info : getHighlights(document)) {
      boolean hit = info.getStartOffset() <= offset && offset <= info.getEndOffset() ||
                    includeFixRange && info.getFixStartOffset() <= offset && offset <= info.getFixEndOffset();
      if (hit && (best == null || info.getEndOffset() - info.getStartOffset() < best.getEndOffset() - best.getStartOffset())) best = info;
    }
    return best;
  }
}
