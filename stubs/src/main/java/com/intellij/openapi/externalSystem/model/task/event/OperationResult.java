// Stand-in for the IDE platform: how an operation of an external system task ended.
package com.intellij.openapi.externalSystem.model.task.event;

public interface OperationResult {
}
