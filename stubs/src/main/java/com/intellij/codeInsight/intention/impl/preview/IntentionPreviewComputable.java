// Stand-in for the IDE platform: works out the preview of an intention action.
package com.intellij.codeInsight.intention.impl.preview;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.concurrent.Callable;

public class IntentionPreviewComputable implements Callable<IntentionPreviewInfo> {
  private final Project project;
  private final IntentionAction action;
  private final PsiFile file;
  private final Editor editor;
  /**
   * Stored but never read in this stub, while the platform previews the fix at this offset.
   */
  private final int fixOffset;

  public IntentionPreviewComputable(Project project, IntentionAction action, PsiFile file, Editor editor, int fixOffset) {
    this.project = project;
    this.action = action;
    this.file = file;
    this.editor = editor;
    this.fixOffset = fixOffset;
  }

  /** The action's own preview; actions not available here have none. */
  @Override
  public IntentionPreviewInfo call() {
    if (!action.isAvailable(project, editor, file)) return IntentionPreviewInfo.EMPTY;
    return action.generatePreview(project, editor, file);
  }
}
