// Stand-in for the IDE platform: the tool windows of a project.
package com.intellij.openapi.wm;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl;
import javax.swing.Icon;

public abstract class ToolWindowManager {
  public static ToolWindowManager getInstance(Project project) {
    ToolWindowManager overridden = project.getService(ToolWindowManager.class);
    return overridden != null ? overridden : project.getService(ToolWindowManagerImpl.class);
  }

  public abstract ToolWindow getToolWindow(String id);

  public abstract ToolWindow registerToolWindow(RegisterToolWindowTask task);

  public abstract void unregisterToolWindow(String id);

  public abstract String[] getToolWindowIds();

  public abstract String getActiveToolWindowId();

  public abstract boolean isEditorComponentActive();

  /** Runs the runnable on the EDT later, once the tool windows being set up now are there. */
  public void invokeLater(Runnable runnable) { com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater(runnable); }

  /** The icon of the Find tool window, for "show in Find" buttons. */
  public Icon getShowInFindToolWindowIcon() {
    ToolWindow find = getToolWindow(ToolWindowId.FIND);
    Icon icon = find == null ? null : find.getIcon();
    return icon != null ? icon : AllIcons.General.OpenInToolWindow;
  }
}
