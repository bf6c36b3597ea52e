// Stand-in for the IDE platform: how a set of tabs is shown.
package com.intellij.ui.tabs;

public interface JBTabsPresentation {
  /** Whether only the selected tab's content is shown, without the tab headers. */
  boolean isHideTabs();
}
