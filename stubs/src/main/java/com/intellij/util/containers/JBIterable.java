// Stand-in for the IDE platform: a sequence of values with filtering and mapping that give sequences again.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public final class JBIterable<E> implements Iterable<E> {
  private final List<E> values;

  public JBIterable(List<E> values) { this.values = values; }

  @Override public Iterator<E> iterator() { return values.iterator(); }

  /** The values that are instances of the class. */
  public <T> JBIterable<T> filter(Class<T> type) {
    List<T> result = new ArrayList<>();
    for (E e : values) if (type.isInstance(e)) result.add(type.cast(e));
    return new JBIterable<>(result);
  }

  /**
   * Applies the function at once to every value, where the platform's JBIterable is lazy and maps
   * only while iterating.
   */
  public <T> JBIterable<T> map(Function<? super E, ? extends T> function) {
    List<T> result = new ArrayList<>();
    for (E e : values) result.add(function.apply(e));
    return new JBIterable<>(result);
  }

  /** The first value, or null when there is none. */
  public E first() { return values.isEmpty() ? null : values.get(0); }

  public List<E> toList() { return new ArrayList<>(values); }
}
