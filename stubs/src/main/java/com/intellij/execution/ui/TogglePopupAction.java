// Stand-in for the IDE platform: an action that pops up the actions of a group.
package com.intellij.execution.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public abstract class TogglePopupAction extends AnAction {
  /** The group to show for the event; null when there is none. */
  public abstract ActionGroup getActionGroup(AnActionEvent e);
}
