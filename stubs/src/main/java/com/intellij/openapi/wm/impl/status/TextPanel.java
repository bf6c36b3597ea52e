// Stand-in for the IDE platform: the text label of a status bar widget; text and icon changes fire "TextPanel.text"/"TextPanel.icon".
package com.intellij.openapi.wm.impl.status;

import javax.swing.Icon;
import javax.swing.JComponent;

public class TextPanel extends JComponent {
  private String text;

  public String getText() { return text; }

  public void setText(String text) {
    String old = this.text;
    this.text = text;
    firePropertyChange("TextPanel.text", old, text);
  }

  public static class WithIconAndArrows extends TextPanel {
    private Icon icon;

    public Icon getIcon() { return icon; }

    public void setIcon(Icon icon) {
      Icon old = this.icon;
      this.icon = icon;
      firePropertyChange("TextPanel.icon", old, icon);
    }
  }
}
