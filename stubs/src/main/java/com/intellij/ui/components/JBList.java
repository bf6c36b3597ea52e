// Stand-in for the IDE platform: a Swing list with an empty text.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;
import javax.swing.JList;
import javax.swing.ListModel;

public class JBList<E> extends JList<E> {
  private final StatusText emptyText = new StatusText();

  public JBList() { }

  public JBList(ListModel<E> model) { super(model); }

  public StatusText getEmptyText() { return emptyText; }
}
