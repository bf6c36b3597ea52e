// Stand-in for the IDE platform: an operation of an external system task was skipped.
package com.intellij.openapi.externalSystem.model.task.event;

public interface SkippedResult extends OperationResult {
}
