// Stand-in for the IDE platform: a small icon button inside another component (a popup title, a tab).
package com.intellij.ui;

import java.awt.event.ActionListener;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

public class InplaceButton extends JButton implements ActiveComponent {
  public InplaceButton(String tooltip, Icon icon, ActionListener listener) {
    super(icon);
    setToolTipText(tooltip);
    if (listener != null) addActionListener(listener);
  }

  @Override
  public void setActive(boolean active) { setEnabled(active); }

  @Override
  public JComponent getComponent() { return this; }
}
