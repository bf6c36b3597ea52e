// Stand-in for the IDE platform: a gutter mark's navigation offered as an action, remembering the id of the action it replaces.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.function.Consumer;

public class NavigateAction extends AnAction {
  private final Consumer<? super AnActionEvent> navigation;
  private final String originalActionId;

  public NavigateAction(String text, Consumer<? super AnActionEvent> navigation, String originalActionId) {
    super(text);
    this.navigation = navigation;
    this.originalActionId = originalActionId;
  }

  public String getOriginalActionId() { return originalActionId; }

  @Override
  public void actionPerformed(AnActionEvent e) { navigation.accept(e); }
}
