// Stand-in for the IDE platform: a set of tabs, each a title over a component.
package com.intellij.ui;

import java.awt.Component;

public interface TabbedPane {
  int getTabCount();

  int getSelectedIndex();

  void setSelectedIndex(int index);

  String getTitleAt(int index);

  Component getComponentAt(int index);
}
