// Stand-in for the IDE platform: copies from a place of the UI.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DataContext;

public interface CopyProvider {
  default ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }

  void performCopy(DataContext dataContext);

  boolean isCopyEnabled(DataContext dataContext);

  boolean isCopyVisible(DataContext dataContext);
}
