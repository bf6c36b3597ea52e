// Stand-in for the IDE platform: the frame around a tool window's content (header with toolbar).
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.actionSystem.ActionToolbar;
import java.awt.BorderLayout;
import javax.swing.JPanel;

public abstract class InternalDecorator extends JPanel {
  protected InternalDecorator() { super(new BorderLayout()); }

  public abstract ActionToolbar getHeaderToolbar();

  public abstract int getHeaderHeight();

  public abstract void setHeaderVisible(boolean value);

  public abstract boolean isHeaderVisible();
}
