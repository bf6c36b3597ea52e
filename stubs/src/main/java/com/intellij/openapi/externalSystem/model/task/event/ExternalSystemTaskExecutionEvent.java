// Stand-in for the IDE platform: a task state change that carries an operation's progress.
package com.intellij.openapi.externalSystem.model.task.event;

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent;

public class ExternalSystemTaskExecutionEvent extends ExternalSystemTaskNotificationEvent {
  private final ExternalSystemProgressEvent<?> progressEvent;

  public ExternalSystemTaskExecutionEvent(ExternalSystemTaskId id, ExternalSystemProgressEvent<?> progressEvent) {
    super(id);
    this.progressEvent = progressEvent;
  }

  public ExternalSystemProgressEvent<?> getProgressEvent() { return progressEvent; }
}
