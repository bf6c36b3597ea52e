// Stand-in for the IDE platform: a link that runs an action when clicked (a button drawn as a link).
package com.intellij.ui.components;

import java.awt.event.ActionListener;
import javax.swing.JButton;

public class ActionLink extends JButton {
  public ActionLink() { }

  public ActionLink(String text, ActionListener listener) {
    super(text);
    if (listener != null) addActionListener(listener);
  }
}
