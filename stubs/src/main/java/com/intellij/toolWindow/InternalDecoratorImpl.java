// Stand-in for the IDE platform: the decorator of a host tool window: its header toolbar and tab toolbar actions.
package com.intellij.toolWindow;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.impl.InternalDecorator;

public class InternalDecoratorImpl extends InternalDecorator {
  private final ToolWindow toolWindow;
  private final DefaultActionGroup tabToolbarActions = new DefaultActionGroup();
  private ActionToolbar headerToolbar;
  private boolean headerVisible = true;

  public InternalDecoratorImpl(ToolWindow toolWindow) { this.toolWindow = toolWindow; }

  public ToolWindow getToolWindow() { return toolWindow; }

  @Override
  public synchronized ActionToolbar getHeaderToolbar() {
    if (headerToolbar == null) headerToolbar = ActionManager.getInstance().createActionToolbar("ToolwindowTitle", new DefaultActionGroup(), true);
    return headerToolbar;
  }

  public ActionGroup getHeaderToolbarActions() { return getHeaderToolbar().getActionGroup(); }

  public DefaultActionGroup getTabToolbarActions() { return tabToolbarActions; }

  @Override public int getHeaderHeight() { return headerVisible ? getHeaderToolbar().getComponent().getPreferredSize().height : 0; }
  /**
   * Only records the flag, which getHeaderHeight reads; the platform also shows or hides the
   * header component itself.
   */
  @Override public void setHeaderVisible(boolean value) { headerVisible = value; }
  @Override public boolean isHeaderVisible() { return headerVisible; }
}
