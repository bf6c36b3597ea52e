// Stand-in for the IDE platform: consumes a value.
package com.intellij.util;

@FunctionalInterface
public interface Consumer<T> {
  void consume(T t);
}
