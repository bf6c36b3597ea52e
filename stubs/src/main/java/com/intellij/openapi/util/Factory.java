// Stand-in for the IDE platform: creates a value on request.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Factory<T> {
  T create();
}
