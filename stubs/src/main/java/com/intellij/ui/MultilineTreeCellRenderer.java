// Stand-in for the IDE platform: a tree cell renderer that shows a prefix, an icon and several lines of text.
package com.intellij.ui;

import java.awt.Component;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public abstract class MultilineTreeCellRenderer extends JComponent implements TreeCellRenderer {
  private String prefix;
  private String[] lines = new String[0];
  private Icon icon;

  /** Fills the text and icon for a value. */
  protected abstract void initComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus);

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    initComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    return this;
  }

  public void setText(String[] lines, String prefix) {
    this.lines = lines.clone();
    this.prefix = prefix;
  }

  public String getPrefix() { return prefix; }

  public String[] getLines() { return lines.clone(); }

  public void setIcon(Icon icon) { this.icon = icon; }

  public Icon getIcon() { return icon; }
}
