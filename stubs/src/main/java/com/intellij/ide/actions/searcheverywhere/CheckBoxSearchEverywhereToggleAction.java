// Stand-in for the IDE platform: a check box of a Search Everywhere tab switching between the project and everywhere.
package com.intellij.ide.actions.searcheverywhere;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public abstract class CheckBoxSearchEverywhereToggleAction extends AnAction implements SearchEverywhereToggleAction {
  protected CheckBoxSearchEverywhereToggleAction(String text) { getTemplatePresentation().setText(text); }

  @Override
  public void actionPerformed(AnActionEvent e) { setEverywhere(!isEverywhere()); }
}
