// Stand-in for the IDE platform: an operation of an external system task finished.
package com.intellij.openapi.externalSystem.model.task.event;

public interface ExternalSystemFinishEvent<T extends OperationDescriptor> extends ExternalSystemProgressEvent<T> {
  OperationResult getOperationResult();
}
