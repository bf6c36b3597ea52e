// Stand-in for the IDE platform: creates a value on request.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Factory<T> extends java.util.function.Supplier<T> {
  T create();

  @Override
  default T get() { return create(); }
}
