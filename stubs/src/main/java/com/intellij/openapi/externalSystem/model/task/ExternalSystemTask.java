// Stand-in for the IDE platform: a task of an external build system.
package com.intellij.openapi.externalSystem.model.task;

public interface ExternalSystemTask {
  ExternalSystemTaskId getId();

  /** Whether the task was cancelled. */
  boolean cancel();
}
