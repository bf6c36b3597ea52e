// Stand-in for the IDE platform: progress of an operation of an external system task.
package com.intellij.openapi.externalSystem.model.task.event;

public interface ExternalSystemProgressEvent<T extends OperationDescriptor> {
  String getEventId();

  /** Null for top-level operations. */
  String getParentEventId();

  T getDescriptor();
}
