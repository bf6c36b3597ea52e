// Stand-in for the IDE platform: a step that stands for the next step while that is computed in the background.
package com.intellij.ui.popup.async;

import com.intellij.openapi.ui.popup.MnemonicNavigationFilter;
import com.intellij.openapi.ui.popup.PopupStep;
import org.jetbrains.concurrency.Promise;

public abstract class AsyncPopupStep<T> implements PopupStep<T> {
  /** The step, once computed. */
  public abstract Promise<PopupStep<?>> getPromise();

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
