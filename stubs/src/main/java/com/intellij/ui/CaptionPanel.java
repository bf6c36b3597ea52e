// Stand-in for the IDE platform: the title bar of a popup.
package com.intellij.ui;

import java.awt.BorderLayout;
import javax.swing.JPanel;

public class CaptionPanel extends JPanel {
  public CaptionPanel() { super(new BorderLayout()); }
}
