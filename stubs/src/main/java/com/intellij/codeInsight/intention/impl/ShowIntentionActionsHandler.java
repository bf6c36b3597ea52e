// Stand-in for the IDE platform: runs the action chosen in the Alt+Enter menu.
package com.intellij.codeInsight.intention.impl;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public final class ShowIntentionActionsHandler {
  private ShowIntentionActionsHandler() { }

  /** Runs the action if it is still available; true if it ran. */
  public static boolean chooseActionAndInvoke(PsiFile file, Editor editor, IntentionAction action, String commandName) {
    // commandName is ignored in this stub, unlike the platform, which runs the action as a command
    // of that name.
    Project project = file.getProject();
    if (!action.isAvailable(project, editor, file)) return false;
    action.invoke(project, editor, file);
    return true;
  }
}
