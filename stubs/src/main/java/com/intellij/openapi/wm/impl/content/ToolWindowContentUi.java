// Stand-in for the IDE platform: shows the selected tab of a host tool window in its panel.
package com.intellij.openapi.wm.impl.content;

import com.intellij.ide.actions.CloseAction;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;
import com.intellij.ui.content.ContentUI;
import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public final class ToolWindowContentUi implements ContentUI {
  private final JPanel panel;

  public ToolWindowContentUi(JPanel panel) { this.panel = panel; }

  /** Closing a tool window's target closes its selected tab when tabs may be closed, else hides the tool window. */
  public static CloseAction.CloseTarget computeCloseTarget(ToolWindow toolWindow) {
    ContentManager manager = toolWindow.getContentManagerIfCreated();
    Content selected = manager == null ? null : manager.getSelectedContent();
    if (selected != null && selected.isCloseable() && manager.canCloseContents()) return () -> manager.removeContent(selected, true);
    return toolWindow::hide;
  }

  @Override public JComponent getComponent() { return panel; }

  @Override
  public void setManager(ContentManager manager) {
    manager.addContentManagerListener(new ContentManagerListener() {
      @Override
      public void selectionChanged(ContentManagerEvent event) {
        // Only the component of the newly selected content (operation add) is shown, with no
        // header or tabs, unlike the platform, which draws a header with the tool window's title
        // and tabs.
        panel.removeAll();
        if (event.getOperation() == ContentManagerEvent.ContentOperation.add && event.getContent().getComponent() != null) {
          panel.add(event.getContent().getComponent(), BorderLayout.CENTER);
        }
      }
    });
  }

  @Override public boolean isSingleSelection() { return true; }
  @Override public boolean isToSelectAddedContent() { return false; }
  @Override public boolean canBeEmptySelection() { return false; }
  @Override public String getCloseActionName() { return com.intellij.ui.UIBundle.message("tabbed.pane.close.tab.action.name"); }
  @Override public String getCloseAllButThisActionName() { return com.intellij.ui.UIBundle.message("tabbed.pane.close.all.tabs.but.this.action.name"); }
  @Override public String getPreviousContentActionName() { return com.intellij.ui.UIBundle.message("tabbed.pane.select.previous.tab"); }
  @Override public String getNextContentActionName() { return com.intellij.ui.UIBundle.message("tabbed.pane.select.next.tab"); }
}
