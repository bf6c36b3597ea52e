// Stand-in for the IDE platform: told around an action that runs for all carets.
package com.intellij.openapi.editor;

public interface CaretActionListener {
  default void beforeAllCaretsAction() { }

  default void afterAllCaretsAction() { }
}
