// Stand-in for the IDE platform: the hints of one client (each client has its own), implemented per client session.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.JComponent;

public interface ClientHintManager {
  /** The hint manager of the current client, if that client has one. */
  static ClientHintManager getCurrentInstance() { return ApplicationManager.getApplication().getService(ClientHintManager.class); }

  void showHint(JComponent component, RelativePoint p, @HintManager.HideFlags int flags, int timeout, Runnable onHintHidden);

  boolean canShowQuestionAction(QuestionAction action);

  boolean isEscapeHandlerEnabled();

  boolean hideHints(@HintManager.HideFlags int mask, boolean onlyOne, boolean editorChanged);

  void setRequestFocusForNextHint(boolean requestFocus);

  boolean performCurrentQuestionAction();

  boolean hasShownHintsThatWillHideByOtherHint(boolean willShowTooltip);

  void hideAllHints();

  void onProjectClosed(Project project);
}
