// Stand-in for the IDE platform: a popup title bar showing a text, with its icon when active and inactive.
package com.intellij.ui;

import java.awt.BorderLayout;
import javax.swing.Icon;
import javax.swing.JLabel;

public class TitlePanel extends CaptionPanel {
  private final JLabel label = new JLabel();
  private final Icon regular;
  private final Icon inactive;

  public TitlePanel(Icon regular, Icon inactive) {
    this.regular = regular;
    this.inactive = inactive;
    label.setIcon(regular);
    add(label, BorderLayout.CENTER);
  }

  public void setText(String text) { label.setText(text); }

  public String getText() { return label.getText(); }

  public void setActive(boolean active) { label.setIcon(active ? regular : inactive); }
}
