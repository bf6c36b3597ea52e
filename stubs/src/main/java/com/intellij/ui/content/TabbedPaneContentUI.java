// Stand-in for the IDE platform: shows the tabs of a content manager in a Swing tabbed pane.
package com.intellij.ui.content;

import java.awt.BorderLayout;
import java.awt.Component;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class TabbedPaneContentUI implements ContentUI {
  private final JPanel panel = new JPanel(new BorderLayout());
  private MyTabbedPaneWrapper tabs;

  @Override public JComponent getComponent() { return panel; }

  @Override
  public void setManager(ContentManager manager) {
    tabs = new MyTabbedPaneWrapper(manager);
    panel.removeAll();
    panel.add(tabs.pane, BorderLayout.CENTER);
    manager.addContentManagerListener(new ContentManagerListener() {
      // No property listener is put on the content, so later name or icon changes leave the tab as
      // it was, unlike the platform UI, which updates the tab.
      @Override public void contentAdded(ContentManagerEvent event) {
        tabs.pane.insertTab(event.getContent().getDisplayName(), event.getContent().getIcon(), event.getContent().getComponent(), null, event.getIndex());
      }

      @Override public void contentRemoved(ContentManagerEvent event) { tabs.pane.removeTabAt(event.getIndex()); }

      @Override public void selectionChanged(ContentManagerEvent event) {
        if (event.getOperation() == ContentManagerEvent.ContentOperation.add) tabs.pane.setSelectedIndex(manager.getIndexOfContent(event.getContent()));
      }
    });
  }

  public MyTabbedPaneWrapper getTabs() { return tabs; }

  @Override public boolean isSingleSelection() { return true; }
  @Override public boolean isToSelectAddedContent() { return false; }
  @Override public boolean canBeEmptySelection() { return false; }
  @Override public String getCloseActionName() { return com.intellij.ui.UIBundle.message("tabbed.pane.close.tab.action.name"); }
  @Override public String getCloseAllButThisActionName() { return com.intellij.ui.UIBundle.message("tabbed.pane.close.all.tabs.but.this.action.name"); }
  @Override public String getPreviousContentActionName() { return com.intellij.ui.UIBundle.message("tabbed.pane.select.previous.tab"); }
  @Override public String getNextContentActionName() { return com.intellij.ui.UIBundle.message("tabbed.pane.select.next.tab"); }

  /** The tabbed pane of this UI, with the content manager it shows. */
  public static final class MyTabbedPaneWrapper {
    private final JTabbedPane pane = new JTabbedPane();
    private final ContentManager manager;

    MyTabbedPaneWrapper(ContentManager manager) { this.manager = manager; }

    public ContentManager getContentManager() { return manager; }

    public int getTabCount() { return pane.getTabCount(); }

    public int getSelectedIndex() { return pane.getSelectedIndex(); }

    public String getTitleAt(int index) { return pane.getTitleAt(index); }

    public Component getComponentAt(int index) { return pane.getComponentAt(index); }
  }
}
