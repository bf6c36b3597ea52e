// Stand-in for the IDE platform: told when projects open and close.
package com.intellij.openapi.project;

public interface ProjectManagerListener {
  default void projectOpened(Project project) { }

  default void projectClosing(Project project) { }

  /** Before a closing project is saved. */
  default void projectClosingBeforeSave(Project project) { }

  default void projectClosed(Project project) { }
}
