// Stand-in for the IDE platform: an action of a Search Everywhere tab that switches between the project and everywhere.
package com.intellij.ide.actions.searcheverywhere;

public interface SearchEverywhereToggleAction {
  boolean isEverywhere();

  void setEverywhere(boolean everywhere);
}
