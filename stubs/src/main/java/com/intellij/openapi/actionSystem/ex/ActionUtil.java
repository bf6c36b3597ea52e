// Stand-in for the IDE platform: helpers to update and perform actions.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.AnActionResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import java.util.List;
import javax.swing.JComponent;

public final class ActionUtil {
  /** Actions shown inside an item of a list popup. */
  public static final Key<List<AnAction>> INLINE_ACTIONS = Key.create("INLINE_ACTIONS");
  /** Client property of a component holding the actions registered on it. */
  public static final Key<List<AnAction>> COMPONENT_ACTIONS = Key.create("AnAction.shortcutSet");

  /**
   * Updates the action in the event. While the event's project is dumb, an action that is not dumb-aware (a group only holds
   * its children) is disabled instead: its update and its perform may need the indexes.
   */
  public static void performDumbAwareUpdate(AnAction action, AnActionEvent event) {
    Project project = event.getProject();
    if (project != null && DumbService.isDumb(project) && !(action instanceof ActionGroup) && !action.isDumbAware()) {
      event.getPresentation().setEnabled(false);
      return;
    }
    action.update(event);
  }

  /** Updates the action and, if it is enabled, performs it, telling AnActionListener subscribers before and after. */
  public static AnActionResult performAction(AnAction action, AnActionEvent event) {
    performDumbAwareUpdate(action, event);
    if (!event.getPresentation().isEnabled()) return AnActionResult.IGNORED;
    AnActionListener publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(AnActionListener.TOPIC);
    publisher.beforeActionPerformed(action, event);
    AnActionResult result = AnActionResult.PERFORMED;
    try {
      action.actionPerformed(event);
    }
    catch (RuntimeException | Error e) {
      result = AnActionResult.failed(e);
      throw e;
    }
    finally {
      publisher.afterActionPerformed(action, event, result);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  public static List<AnAction> getActions(JComponent component) {
    Object actions = component.getClientProperty(COMPONENT_ACTIONS);
    return actions instanceof List ? List.copyOf((List<AnAction>)actions) : List.of();
  }
}
