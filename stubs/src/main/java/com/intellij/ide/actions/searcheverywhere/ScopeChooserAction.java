// Stand-in for the IDE platform: the scope chooser of a Search Everywhere tab (its scopes come from the contributor).
package com.intellij.ide.actions.searcheverywhere;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public abstract class ScopeChooserAction extends ActionGroup implements SearchEverywhereToggleAction {
  @Override
  public AnAction[] getChildren(AnActionEvent e) { return new AnAction[0]; }
}
