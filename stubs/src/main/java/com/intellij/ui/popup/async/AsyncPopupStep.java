// Stand-in for the IDE platform: a popup step whose next step is computed in the background.
package com.intellij.ui.popup.async;

import com.intellij.openapi.ui.popup.MnemonicNavigationFilter;
import com.intellij.openapi.ui.popup.PopupStep;

public abstract class AsyncPopupStep<T> implements PopupStep<T> {
  @Override
  public String getTitle() { return null; }

  @Override
  public PopupStep<?> onChosen(T selectedValue, boolean finalChoice) { return FINAL_CHOICE; }

  @Override
  public boolean hasSubstep(T selectedValue) { return false; }

  @Override
  public void canceled() { }

  @Override
  public boolean isMnemonicsNavigationEnabled() { return false; }

  @Override
  public MnemonicNavigationFilter<T> getMnemonicNavigationFilter() { return null; }

  @Override
  public boolean isSpeedSearchEnabled() { return false; }

  @Override
  public boolean isAutoSelectionEnabled() { return false; }

  @Override
  public Runnable getFinalRunnable() { return null; }
}
