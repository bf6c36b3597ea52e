// Stand-in for the IDE platform: a pointer that gives its target back later, in another read action.
package com.intellij.model;

public interface Pointer<T> {
  /** The target, or null when it is gone. */
  T dereference();
}
