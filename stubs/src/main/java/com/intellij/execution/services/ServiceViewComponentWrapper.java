// Stand-in for the IDE platform: the panel that wraps a service's view in the Services tool window.
package com.intellij.execution.services;

import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ServiceViewComponentWrapper extends JPanel {
  public ServiceViewComponentWrapper(JComponent content) {
    super(new BorderLayout());
    add(content, BorderLayout.CENTER);
  }
}
