// Stand-in for the IDE platform: a Swing label that may wrap its text.
package com.intellij.ui.components;

import javax.swing.Icon;
import javax.swing.JLabel;

public class JBLabel extends JLabel {
  private boolean allowAutoWrapping;

  public JBLabel() { }

  public JBLabel(String text) { super(text); }

  public JBLabel(String text, Icon icon, int horizontalAlignment) { super(text, icon, horizontalAlignment); }

  public boolean isAllowAutoWrapping() { return allowAutoWrapping; }

  public void setAllowAutoWrapping(boolean allow) { allowAutoWrapping = allow; }
}
