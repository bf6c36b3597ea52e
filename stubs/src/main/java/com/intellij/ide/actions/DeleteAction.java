// Stand-in for the IDE platform: the Delete action, which deletes through the delete provider of its data context.
package com.intellij.ide.actions;

import com.intellij.ide.DeleteProvider;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.DumbAware;

public class DeleteAction extends AnAction implements DumbAware {
  @Override
  public void update(AnActionEvent e) {
    DeleteProvider provider = e.getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER);
    e.getPresentation().setEnabledAndVisible(provider != null && provider.canDeleteElement(e.getDataContext()));
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    DeleteProvider provider = e.getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER);
    if (provider != null && provider.canDeleteElement(e.getDataContext())) provider.deleteElement(e.getDataContext());
  }
}
