// Stand-in for the IDE platform: hears external system tasks start, print, change state and end.
package com.intellij.openapi.externalSystem.model.task;

import com.intellij.execution.process.ProcessOutputType;

public interface ExternalSystemTaskNotificationListener {
  default void onStart(String projectPath, ExternalSystemTaskId id) { }

  default void onStatusChange(ExternalSystemTaskNotificationEvent event) { }

  default void onTaskOutput(ExternalSystemTaskId id, String text, ProcessOutputType processOutputType) { }

  default void onEnd(String projectPath, ExternalSystemTaskId id) { }

  default void onSuccess(String projectPath, ExternalSystemTaskId id) { }

  default void onFailure(String projectPath, ExternalSystemTaskId id, Exception exception) { }

  default void onCancel(String projectPath, ExternalSystemTaskId id) { }
}
