// Stand-in for the IDE platform: an intention action in the Alt+Enter menu, with its text taken once, its sub-options and the offset of its fix.
package com.intellij.codeInsight.intention.impl;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.ShortcutSet;

import java.util.ArrayList;
import java.util.List;

public class IntentionActionWithTextCaching {
  private final IntentionAction action;
  private final String text;
  private final int fixOffset;
  private final List<IntentionAction> optionActions = new ArrayList<>();

  public IntentionActionWithTextCaching(IntentionAction action, int fixOffset) {
    this.action = action;
    this.text = action.getText();
    this.fixOffset = fixOffset;
  }

  public IntentionAction getAction() { return action; }

  public String getText() { return text; }

  public int getFixOffset() { return fixOffset; }

  public List<IntentionAction> getOptionActions() { return optionActions; }

  /** The shortcut of an intention that is also an action, if it has one. */
  public static ShortcutSet getShortcutSet(IntentionAction action) {
    if (!(action instanceof AnAction anAction)) return null;
    ShortcutSet set = anAction.getShortcutSet();
    return set == null || set.getShortcuts().length == 0 ? null : set;
  }

  @Override
  public String toString() { return text; }
}
