// Stand-in for the IDE platform: a panel holding one component, its target.
package com.intellij.ui.components.panels;

import java.awt.BorderLayout;
import java.awt.Component;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class Wrapper extends JPanel {
  public Wrapper() { super(new BorderLayout()); }

  public Wrapper(JComponent wrapped) {
    this();
    setContent(wrapped);
  }

  public void setContent(JComponent wrapped) {
    removeAll();
    if (wrapped != null) add(wrapped, BorderLayout.CENTER);
    revalidate();
  }

  /** The wrapped component: the first child, or null. */
  public JComponent getTargetComponent() {
    Component child = getComponentCount() == 0 ? null : getComponent(0);
    return child instanceof JComponent c ? c : null;
  }
}
