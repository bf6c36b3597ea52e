// Stand-in for the IDE platform: a tool window content that shows its own tabs in the tool window's header.
package com.intellij.openapi.wm.impl.content;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.Key;
import com.intellij.ui.content.Content;
import com.intellij.ui.tabs.JBTabs;
import java.util.List;

public interface SingleContentSupplier {
  Key<SingleContentSupplier> KEY = Key.create("SingleContentSupplier");

  /** The supplier of a content: its component, or what is kept under KEY. */
  static SingleContentSupplier getSupplierFrom(Content content) {
    return content.getComponent() instanceof SingleContentSupplier supplier ? supplier : content.getUserData(KEY);
  }

  JBTabs getTabs();

  default ActionGroup getToolbarActions() { return null; }

  default List<AnAction> getContentActions() { return List.of(); }
}
