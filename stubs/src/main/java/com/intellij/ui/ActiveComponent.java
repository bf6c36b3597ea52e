// Stand-in for the IDE platform: a component (button, toolbar) shown in a popup's title, that looks active while the popup is.
package com.intellij.ui;

import javax.swing.JComponent;

public interface ActiveComponent {
  void setActive(boolean active);

  JComponent getComponent();
}
