// Stand-in for the IDE platform: a group of actions, shown inline or as a popup.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class ActionGroup extends AnAction {
  public static final ActionGroup EMPTY_GROUP = new ActionGroup() {
    @Override
    public AnAction[] getChildren(AnActionEvent e) { return new AnAction[0]; }
  };

  protected ActionGroup() { }

  protected ActionGroup(String shortName, boolean popup) {
    super(shortName);
    setPopup(popup);
  }

  protected ActionGroup(String text, String description, Icon icon) { super(text, description, icon); }

  public final boolean isPopup() { return getTemplatePresentation().isPopupGroup(); }

  public final void setPopup(boolean popup) { getTemplatePresentation().setPopupGroup(popup); }

  /** With a null event, the children known without a context. */
  public abstract AnAction[] getChildren(AnActionEvent e);

  @Override
  public void actionPerformed(AnActionEvent e) { }
}
