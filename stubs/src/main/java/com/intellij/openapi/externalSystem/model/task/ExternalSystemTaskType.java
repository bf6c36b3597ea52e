// Stand-in for the IDE platform: what an external system task does.
package com.intellij.openapi.externalSystem.model.task;

public enum ExternalSystemTaskType { RESOLVE_PROJECT, REFRESH_TASKS_LIST, EXECUTE_TASK }
