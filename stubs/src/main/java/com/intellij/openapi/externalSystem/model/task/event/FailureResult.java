// Stand-in for the IDE platform: an operation of an external system task failed.
package com.intellij.openapi.externalSystem.model.task.event;

public interface FailureResult extends OperationResult {
}
