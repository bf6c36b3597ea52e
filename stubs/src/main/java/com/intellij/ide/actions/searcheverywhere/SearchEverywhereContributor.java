// Stand-in for the IDE platform: a source of results for Search Everywhere (classes, files, actions, ...).
package com.intellij.ide.actions.searcheverywhere;

import com.intellij.openapi.actionSystem.AnAction;
import java.util.List;

public interface SearchEverywhereContributor<Item> {
  String getSearchProviderId();

  String getGroupName();

  int getSortWeight();

  boolean showInFindResults();

  default boolean isDumbAware() { return true; }

  default boolean isShownInSeparateTab() { return false; }

  /** The actions (scope choosers, filters) of the contributor's tab; onChanged is run when one changes the search. */
  default List<AnAction> getActions(Runnable onChanged) { return List.of(); }
}
