// Stand-in for the IDE platform: a Swing list model over a list of items.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.swing.AbstractListModel;

public class CollectionListModel<T> extends AbstractListModel<T> {
  private final List<T> items;

  public CollectionListModel(Collection<? extends T> items) { this.items = new ArrayList<>(items); }

  @Override
  public int getSize() { return items.size(); }

  @Override
  public T getElementAt(int index) { return items.get(index); }

  public List<T> getItems() { return new ArrayList<>(items); }
}
