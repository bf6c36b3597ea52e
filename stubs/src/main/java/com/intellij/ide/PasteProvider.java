// Stand-in for the IDE platform: pastes into a place of the UI.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DataContext;

public interface PasteProvider {
  default ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }

  void performPaste(DataContext dataContext);

  boolean isPastePossible(DataContext dataContext);

  boolean isPasteEnabled(DataContext dataContext);
}
