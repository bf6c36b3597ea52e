// Stand-in for the IDE platform: an operation of an external system task started.
package com.intellij.openapi.externalSystem.model.task.event;

public interface ExternalSystemStartEvent<T extends OperationDescriptor> extends ExternalSystemProgressEvent<T> {
}
