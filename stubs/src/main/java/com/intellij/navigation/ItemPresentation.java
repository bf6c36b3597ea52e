// Stand-in for the IDE platform: how an item is shown in lists and trees (its text, location and icon).
package com.intellij.navigation;

import javax.swing.Icon;

public interface ItemPresentation {
  String getPresentableText();

  default String getLocationString() { return null; }

  Icon getIcon(boolean unused);
}
