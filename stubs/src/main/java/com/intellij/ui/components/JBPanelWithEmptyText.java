// Stand-in for the IDE platform: a panel that shows a text while it has no children.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;
import java.awt.LayoutManager;
import javax.swing.JPanel;

public class JBPanelWithEmptyText extends JPanel {
  private final StatusText emptyText = new StatusText();

  public JBPanelWithEmptyText() { }

  public JBPanelWithEmptyText(LayoutManager layout) { super(layout); }

  public StatusText getEmptyText() { return emptyText; }

  public JBPanelWithEmptyText withEmptyText(String text) {
    emptyText.setText(text);
    return this;
  }
}
