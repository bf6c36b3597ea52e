// Stand-in for the IDE platform: how a content manager shows its tabs.
package com.intellij.ui.content;

import javax.swing.JComponent;

public interface ContentUI {
  JComponent getComponent();

  void setManager(ContentManager manager);

  boolean isSingleSelection();

  boolean isToSelectAddedContent();

  boolean canBeEmptySelection();

  default boolean canChangeSelectionTo(Content content, boolean implicit) { return true; }

  String getCloseActionName();

  String getCloseAllButThisActionName();

  String getPreviousContentActionName();

  String getNextContentActionName();
}
