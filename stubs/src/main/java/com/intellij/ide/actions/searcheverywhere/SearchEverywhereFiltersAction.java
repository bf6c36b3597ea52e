// Stand-in for the IDE platform: the action of a Search Everywhere tab that shows its filter.
package com.intellij.ide.actions.searcheverywhere;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class SearchEverywhereFiltersAction<T> extends AnAction {
  private final PersistentSearchEverywhereContributorFilter<T> filter;
  private final Runnable rebuildRunnable;

  public SearchEverywhereFiltersAction(PersistentSearchEverywhereContributorFilter<T> filter, Runnable rebuildRunnable) {
    this.filter = filter;
    this.rebuildRunnable = rebuildRunnable;
  }

  public PersistentSearchEverywhereContributorFilter<T> getFilter() { return filter; }

  /** The filter would be shown in a popup; there is none headless, so the search is only rebuilt. */
  @Override
  public void actionPerformed(AnActionEvent e) { rebuildRunnable.run(); }
}
