// Stand-in for the IDE platform: a panel with a border layout and chainable adders.
package com.intellij.util.ui.components;

import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class BorderLayoutPanel extends JPanel {
  public BorderLayoutPanel() { super(new BorderLayout()); }

  public BorderLayoutPanel addToCenter(JComponent component) {
    add(component, BorderLayout.CENTER);
    return this;
  }

  public BorderLayoutPanel addToLeft(JComponent component) {
    add(component, BorderLayout.WEST);
    return this;
  }

  public BorderLayoutPanel addToRight(JComponent component) {
    add(component, BorderLayout.EAST);
    return this;
  }

  public BorderLayoutPanel addToTop(JComponent component) {
    add(component, BorderLayout.NORTH);
    return this;
  }

  public BorderLayoutPanel addToBottom(JComponent component) {
    add(component, BorderLayout.SOUTH);
    return this;
  }
}
