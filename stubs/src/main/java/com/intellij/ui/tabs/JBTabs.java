// Stand-in for the IDE platform: a set of tabs, one of them selected.
package com.intellij.ui.tabs;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.ActionCallback;
import java.util.List;

public interface JBTabs {
  List<TabInfo> getTabs();

  int getTabCount();

  TabInfo getTabAt(int index);

  int getIndexOf(TabInfo tabInfo);

  TabInfo getSelectedInfo();

  ActionCallback select(TabInfo info, boolean requestFocus);

  void addListener(TabsListener listener, Disposable parentDisposable);

  JBTabsPresentation getPresentation();
}
