// Stand-in for the IDE platform: a toolbar button that shows and performs an action.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionUiKind;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import java.awt.Dimension;
import javax.swing.JComponent;

public class ActionButton extends JComponent {
  private final AnAction action;
  private final Presentation presentation;
  private final String place;

  public ActionButton(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
    this.action = action;
    this.presentation = presentation == null ? action.getTemplatePresentation().clone() : presentation;
    this.place = place;
    setMinimumSize(minimumSize);
  }

  public final AnAction getAction() { return action; }

  public final Presentation getPresentation() { return presentation; }

  public final String getPlace() { return place; }

  /** Performs the action in this button's data context, as a mouse click does. */
  public void click() {
    AnActionEvent event = AnActionEvent.createEvent(DataManager.getInstance().getDataContext(this), presentation, place,
                                                    ActionUiKind.TOOLBAR, null);
    ActionUtil.performAction(action, event);
  }
}
