// Stand-in for the IDE platform: news on a running operation of an external system task.
package com.intellij.openapi.externalSystem.model.task.event;

public interface ExternalSystemStatusEvent<T extends OperationDescriptor> extends ExternalSystemProgressEvent<T> {
}
