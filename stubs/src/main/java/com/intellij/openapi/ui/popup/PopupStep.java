// Stand-in for the IDE platform: one step of a popup (a list or tree of values); choosing a value ends it or leads to a next step.
package com.intellij.openapi.ui.popup;

public interface PopupStep<T> {
  /** Returned by onChosen when the choice is final and the popup closes. */
  PopupStep FINAL_CHOICE = null;

  String getTitle();

  PopupStep<?> onChosen(T selectedValue, boolean finalChoice);

  boolean hasSubstep(T selectedValue);

  void canceled();

  boolean isMnemonicsNavigationEnabled();

  MnemonicNavigationFilter<T> getMnemonicNavigationFilter();

  boolean isSpeedSearchEnabled();

  boolean isAutoSelectionEnabled();

  Runnable getFinalRunnable();
}
