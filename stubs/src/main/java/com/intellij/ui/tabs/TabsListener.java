// Stand-in for the IDE platform: hears a tab set's selection and tabs change.
package com.intellij.ui.tabs;

public interface TabsListener {
  default void selectionChanged(TabInfo oldSelection, TabInfo newSelection) { }

  default void tabRemoved(TabInfo tabToRemove) { }

  default void tabsMoved() { }
}
