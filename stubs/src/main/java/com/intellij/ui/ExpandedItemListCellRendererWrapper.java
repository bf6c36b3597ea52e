// Stand-in for the IDE platform: a list cell renderer wrapping another one (to draw items that do not fit).
package com.intellij.ui;

import java.awt.Component;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public final class ExpandedItemListCellRendererWrapper<T> implements ListCellRenderer<T> {
  private final ListCellRenderer<T> wrappee;

  public ExpandedItemListCellRendererWrapper(ListCellRenderer<T> wrappee) { this.wrappee = wrappee; }

  @SuppressWarnings("rawtypes") public ListCellRenderer getWrappee() { return wrappee; }

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
    return wrappee.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
  }
}
