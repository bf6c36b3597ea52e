// Stand-in for the IDE platform: the hints of one client (each client has its own), implemented per client session.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.ui.HintHint;
import com.intellij.ui.LightweightHint;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.JComponent;
import java.awt.Point;

public interface ClientHintManager {
  /** The hint manager of the current client, if that client has one. */
  static ClientHintManager getCurrentInstance() { return ApplicationManager.getApplication().getService(ClientHintManager.class); }

  void showGutterHint(LightweightHint hint, Editor editor, HintHint hintInfo, int lineNumber, int horizontalOffset,
                      @HintManager.HideFlags int flags, int timeout, boolean reviveOnEditorChange, Runnable onHintHidden);

  void showEditorHint(LightweightHint hint, Editor editor, HintHint hintInfo, Point p, @HintManager.HideFlags int flags, int timeout,
                      boolean reviveOnEditorChange, Runnable onHintHidden);

  /** Offers an action (such as an import) for the range offset1..offset2, performed when the user agrees. */
  void showQuestionHint(Editor editor, Point p, int offset1, int offset2, TextAttributes attributesOverride, LightweightHint hint,
                        @HintManager.HideFlags int flags, QuestionAction action, short constraint);

  Point getHintPosition(LightweightHint hint, Editor editor, short constraint);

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
