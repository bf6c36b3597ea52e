// Stand-in for the IDE platform: deletes what is selected in a place of the UI.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DataContext;

public interface DeleteProvider {
  default ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }

  void deleteElement(DataContext dataContext);

  boolean canDeleteElement(DataContext dataContext);
}
