// Stand-in for the IDE platform: the filter of a Search Everywhere tab: which of its elements (file types, kinds, ...) are selected.
package com.intellij.ide.actions.searcheverywhere;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import javax.swing.Icon;

public class PersistentSearchEverywhereContributorFilter<T> {
  private final List<T> elements;
  private final Function<? super T, String> namer;
  private final Function<? super T, ? extends Icon> iconGetter;
  /**
   * The selection lives only in this object and is lost with it, unlike the platform's filter,
   * which keeps it in a persisted filter configuration.
   */
  private final Set<T> deselected = new HashSet<>();

  public PersistentSearchEverywhereContributorFilter(List<T> elements, Function<? super T, String> namer, Function<? super T, ? extends Icon> iconGetter) {
    this.elements = List.copyOf(elements);
    this.namer = namer;
    this.iconGetter = iconGetter;
  }

  public List<T> getAllElements() { return elements; }

  public String getElementText(T element) { return namer.apply(element); }

  public Icon getElementIcon(T element) { return iconGetter.apply(element); }

  public synchronized boolean isSelected(T element) { return !deselected.contains(element); }

  public synchronized void setSelected(T element, boolean selected) {
    if (selected) deselected.remove(element);
    else deselected.add(element);
  }
}
