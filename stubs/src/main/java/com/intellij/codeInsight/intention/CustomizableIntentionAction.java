// Stand-in for the IDE platform: an intention action that chooses how its Alt+Enter menu line looks.
package com.intellij.codeInsight.intention;

public interface CustomizableIntentionAction extends IntentionAction {
  boolean isShowSubmenu();

  boolean isSelectable();

  boolean isShowIcon();

  String getTooltipText();
}
