// Stand-in for the IDE platform: the hint manager, which hands each call to the hint manager of the current client.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

@Service(Service.Level.APP)
public final class HintManagerImpl extends HintManager {
  @Override
  public void hideAllHints() {
    ClientHintManager client = ClientHintManager.getCurrentInstance();
    if (client != null) client.hideAllHints();
  }

  /** Tells the application's listeners that a hint was shown. */
  public static EditorHintListener getPublisher() {
    return ApplicationManager.getApplication().getMessageBus().syncPublisher(EditorHintListener.TOPIC);
  }

  /** No pending question ranks below every question. */
  public static int getPriority(QuestionAction action) { return action == null ? Integer.MIN_VALUE : action.getPriority(); }

  /** Actions that keep hints shown while they run. */
  public static boolean isActionToIgnore(AnAction action) { return action instanceof ActionToIgnore; }

  /** Marks an action that does not hide hints when performed. */
  public interface ActionToIgnore { }
}
