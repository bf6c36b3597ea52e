// Stand-in for the IDE platform: the actions offered at the caret, sorted into the groups of the Alt+Enter menu.
package com.intellij.codeInsight.intention.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiFile;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CachedIntentions {
  private final Project project;
  private final PsiFile file;
  private final Editor editor;
  private final Set<IntentionActionWithTextCaching> intentions = new LinkedHashSet<>();
  private final Set<IntentionActionWithTextCaching> errorFixes = new LinkedHashSet<>();
  private final Set<IntentionActionWithTextCaching> inspectionFixes = new LinkedHashSet<>();
  private final Set<IntentionActionWithTextCaching> gutters = new LinkedHashSet<>();
  private final Set<IntentionActionWithTextCaching> notifications = new LinkedHashSet<>();

  public CachedIntentions(Project project, PsiFile file, Editor editor) {
    this.project = project;
    this.file = file;
    this.editor = editor;
  }

  public Project getProject() { return project; }

  public PsiFile getFile() { return file; }

  public Editor getEditor() { return editor; }

  public Set<IntentionActionWithTextCaching> getIntentions() { return intentions; }

  public Set<IntentionActionWithTextCaching> getErrorFixes() { return errorFixes; }

  public Set<IntentionActionWithTextCaching> getInspectionFixes() { return inspectionFixes; }

  public Set<IntentionActionWithTextCaching> getGutters() { return gutters; }

  public Set<IntentionActionWithTextCaching> getNotifications() { return notifications; }

  /** Every group in menu order: error fixes, inspection fixes, intentions, gutter actions, notification actions. */
  public List<IntentionActionWithTextCaching> getAllActions() {
    // This stub only joins the groups in a fixed order and drops an action already in an earlier
    // group, whereas the platform also sorts the list by each action's weight.
    Set<IntentionActionWithTextCaching> all = new LinkedHashSet<>(errorFixes);
    all.addAll(inspectionFixes);
    all.addAll(intentions);
    all.addAll(gutters);
    all.addAll(notifications);
    return new ArrayList<>(all);
  }

  public Icon getIcon(IntentionActionWithTextCaching value) {
    return value.getAction() instanceof Iconable iconable ? iconable.getIcon(0) : null;
  }
}
