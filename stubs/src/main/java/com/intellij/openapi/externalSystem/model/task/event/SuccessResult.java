// Stand-in for the IDE platform: an operation of an external system task succeeded.
package com.intellij.openapi.externalSystem.model.task.event;

public interface SuccessResult extends OperationResult {
}
