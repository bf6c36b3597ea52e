// Stand-in for the IDE platform: what an operation of an external system task is.
package com.intellij.openapi.externalSystem.model.task.event;

public interface OperationDescriptor {
  String getDisplayName();

  long getEventTime();
}
