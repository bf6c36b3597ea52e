// Stand-in for the IDE platform: a tool window: its tabs, title, icon, anchor and visibility.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.ui.content.ContentManager;
import javax.swing.Icon;
import javax.swing.JComponent;

public interface ToolWindow {
  String getId();

  Project getProject();

  ContentManager getContentManager();

  ContentManager getContentManagerIfCreated();

  JComponent getComponent();

  boolean isAvailable();

  void setAvailable(boolean available);

  boolean isVisible();

  void show();

  void hide();

  void activate(Runnable runnable);

  String getTitle();

  void setTitle(String title);

  String getStripeTitle();

  void setStripeTitle(String title);

  Icon getIcon();

  void setIcon(Icon icon);

  ToolWindowAnchor getAnchor();

  ToolWindowType getType();

  boolean isSplitMode();

  boolean isShowStripeButton();

  String getHelpId();

  boolean isDisposed();
}
