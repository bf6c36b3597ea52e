// Stand-in for the IDE platform: how an action popup shows its items (numbers, mnemonics, disabled actions, preselection).
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.Condition;

public final class ActionPopupOptions {
  final boolean showNumbers;
  final boolean useAlphaAsNumbers;
  final boolean showDisabledActions;
  final boolean honorActionMnemonics;
  final int defaultIndex;
  final boolean autoSelection;
  final Condition<? super AnAction> preselectCondition;

  private ActionPopupOptions(boolean showNumbers, boolean useAlphaAsNumbers, boolean showDisabledActions, boolean honorActionMnemonics,
                             int defaultIndex, boolean autoSelection, Condition<? super AnAction> preselectCondition) {
    this.showNumbers = showNumbers;
    this.useAlphaAsNumbers = useAlphaAsNumbers;
    this.showDisabledActions = showDisabledActions;
    this.honorActionMnemonics = honorActionMnemonics;
    this.defaultIndex = defaultIndex;
    this.autoSelection = autoSelection;
    this.preselectCondition = preselectCondition;
  }

  /** Options for making the items of a popup. */
  public static ActionPopupOptions create(boolean showNumbers, boolean useAlphaAsNumbers, boolean showDisabledActions,
                                          boolean honorActionMnemonics, int defaultIndex, boolean autoSelection,
                                          Condition<? super AnAction> preselectCondition) {
    return new ActionPopupOptions(showNumbers, useAlphaAsNumbers, showDisabledActions, honorActionMnemonics, defaultIndex, autoSelection,
                                  preselectCondition);
  }

  /** Options for a step over items already made. */
  public static ActionPopupOptions forStep(boolean showDisabledActions, boolean enableMnemonics, boolean autoSelection,
                                           Condition<? super AnAction> preselectCondition) {
    return new ActionPopupOptions(false, false, showDisabledActions, enableMnemonics, -1, autoSelection, preselectCondition);
  }
}
