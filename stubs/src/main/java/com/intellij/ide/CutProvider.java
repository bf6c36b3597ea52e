// Stand-in for the IDE platform: cuts from a place of the UI.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DataContext;

public interface CutProvider {
  default ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }

  void performCut(DataContext dataContext);

  boolean isCutEnabled(DataContext dataContext);

  boolean isCutVisible(DataContext dataContext);
}
