// Stand-in for the IDE platform: a markup iterator that skips the highlighters a condition rejects.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.ex.MarkupIterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

public final class FilteringMarkupIterator<T> implements MarkupIterator<T> {
  private final MarkupIterator<T> delegate;
  private final Predicate<? super T> filter;

  private FilteringMarkupIterator(MarkupIterator<T> delegate, Predicate<? super T> filter) {
    this.delegate = delegate;
    this.filter = filter;
    skip();
  }

  public static <T> MarkupIterator<T> create(MarkupIterator<T> delegate, Predicate<? super T> filter) { return new FilteringMarkupIterator<>(delegate, filter); }

  private void skip() {
    while (delegate.hasNext() && !filter.test(delegate.peek())) delegate.next();
  }

  @Override
  public T peek() { return delegate.hasNext() ? delegate.peek() : null; }

  @Override
  public boolean hasNext() { return delegate.hasNext(); }

  @Override
  public T next() {
    if (!hasNext()) throw new NoSuchElementException();
    T result = delegate.next();
    skip();
    return result;
  }

  @Override
  public void dispose() { delegate.dispose(); }
}
