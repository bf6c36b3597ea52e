// Stand-in for the IDE platform: a predicate.
package com.intellij.util;

@FunctionalInterface
public interface BooleanFunction<S> {
  boolean fun(S s);
}
