// Stand-in for the IDE platform: an action that wraps another object.
package com.intellij.openapi.actionSystem;

public interface ActionWithDelegate<T> {
  T getDelegate();
}
