// Stand-in for the IDE platform: the list of the Alt+Enter popup; choosing an action runs it once the popup closes.
package com.intellij.codeInsight.intention.impl;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComputable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.MnemonicNavigationFilter;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.psi.PsiFile;

import javax.swing.Icon;
import java.util.List;

public class IntentionListStep implements ListPopupStep<IntentionActionWithTextCaching> {
  private final CachedIntentions cachedIntentions;
  private final Editor editor;
  private final PsiFile file;
  private final Project project;
  private Runnable finalRunnable;

  public IntentionListStep(CachedIntentions cachedIntentions, Editor editor, PsiFile file, Project project) {
    this.cachedIntentions = cachedIntentions;
    this.editor = editor;
    this.file = file;
    this.project = project;
  }

  public PsiFile getPsiFile() { return file; }

  public IntentionPreviewInfo calculateIntentionPreview(IntentionAction action, int fixOffset) {
    return new IntentionPreviewComputable(project, action, file, editor, fixOffset).call();
  }

  @Override
  public List<IntentionActionWithTextCaching> getValues() { return cachedIntentions.getAllActions(); }

  @Override
  public boolean isSelectable(IntentionActionWithTextCaching value) { return true; }

  @Override
  public Icon getIconFor(IntentionActionWithTextCaching value) { return cachedIntentions.getIcon(value); }

  @Override
  public String getTextFor(IntentionActionWithTextCaching value) { return value.getText(); }

  /**
   * This stub never returns a separator, whereas the platform's step puts one wherever the next
   * action belongs to another group than the one above it.
   */
  @Override
  public ListSeparator getSeparatorAbove(IntentionActionWithTextCaching value) { return null; }

  @Override
  public int getDefaultOptionIndex() { return 0; }

  @Override
  public String getTitle() { return null; }

  @Override
  public PopupStep<?> onChosen(IntentionActionWithTextCaching selectedValue, boolean finalChoice) {
    // This stub ignores finalChoice and never opens the sub-list that hasSubstep reports, whereas
    // the platform's step opens that sub-list of option actions when the choice is not final.
    finalRunnable = () -> ShowIntentionActionsHandler.chooseActionAndInvoke(file, editor, selectedValue.getAction(), selectedValue.getText());
    return FINAL_CHOICE;
  }

  @Override
  public boolean hasSubstep(IntentionActionWithTextCaching selectedValue) { return !selectedValue.getOptionActions().isEmpty(); }

  /** Nothing was chosen, so nothing runs. */
  @Override
  public void canceled() { finalRunnable = null; }

  @Override
  public boolean isMnemonicsNavigationEnabled() { return false; }

  @Override
  public MnemonicNavigationFilter<IntentionActionWithTextCaching> getMnemonicNavigationFilter() { return null; }

  @Override
  public boolean isSpeedSearchEnabled() { return true; }

  @Override
  public boolean isAutoSelectionEnabled() { return false; }

  @Override
  public Runnable getFinalRunnable() { return finalRunnable; }
}
