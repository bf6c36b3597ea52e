// Stand-in for the IDE platform: the Paste action, which pastes through the paste provider of its data context.
package com.intellij.ide.actions;

import com.intellij.ide.PasteProvider;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.DumbAware;

public class PasteAction extends AnAction implements DumbAware {
  @Override
  public void update(AnActionEvent e) {
    PasteProvider provider = e.getData(PlatformDataKeys.PASTE_PROVIDER);
    e.getPresentation().setEnabled(provider != null && provider.isPasteEnabled(e.getDataContext()));
    e.getPresentation().setVisible(provider != null && provider.isPastePossible(e.getDataContext()));
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    PasteProvider provider = e.getData(PlatformDataKeys.PASTE_PROVIDER);
    if (provider != null && provider.isPasteEnabled(e.getDataContext())) provider.performPaste(e.getDataContext());
  }
}
