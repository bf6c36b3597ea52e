// Stand-in for the IDE platform: the Close action, which closes what the data context names as its target.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKey;

public class CloseAction extends AnAction {
  @Override
  public void update(AnActionEvent e) { e.getPresentation().setEnabled(e.getData(CloseTarget.KEY) != null); }

  @Override
  public void actionPerformed(AnActionEvent e) {
    CloseTarget target = e.getData(CloseTarget.KEY);
    if (target != null) target.close();
  }

  public interface CloseTarget {
    DataKey<CloseTarget> KEY = DataKey.create("GenericClosable");

    void close();
  }
}
