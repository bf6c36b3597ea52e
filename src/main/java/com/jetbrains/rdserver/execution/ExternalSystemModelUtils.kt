/*
 * Converts IntelliJ external-system task types, task ids and progress events into the rd protocol
 * model classes. Task id conversion reuses the task type conversion and asks a project service for
 * an id. Progress event conversion builds one shared descriptor and then branches on the event
 * subclass.
 */
package com.jetbrains.rdserver.execution

import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemProgressEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStatusEvent
import com.intellij.openapi.externalSystem.model.task.event.FailureResult
import com.intellij.openapi.externalSystem.model.task.event.SkippedResult
import com.intellij.openapi.externalSystem.model.task.event.SuccessResult
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ExternalSystemFinishEventModel
import com.jetbrains.rd.ide.model.ExternalSystemStartEventModel
import com.jetbrains.rd.ide.model.ExternalSystemStatusEventModel
import com.jetbrains.rd.ide.model.ExternalSystemTaskExecutionEventModel
import com.jetbrains.rd.ide.model.ExternalSystemTaskIdModel
import com.jetbrains.rd.ide.model.ExternalSystemTaskTypeModel
import com.jetbrains.rd.ide.model.OperationDescriptorModel
import com.jetbrains.rd.ide.model.OperationResultModel
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder

/**
 * The when has no else branch, so a new ExternalSystemTaskType constant stops this from compiling
 * until it gets a mapping.
 */
internal fun ExternalSystemTaskType.toModel(): ExternalSystemTaskTypeModel {
  return when (this) {
    ExternalSystemTaskType.RESOLVE_PROJECT -> ExternalSystemTaskTypeModel.ResolveProject
    ExternalSystemTaskType.REFRESH_TASKS_LIST -> ExternalSystemTaskTypeModel.RefreshTasksList
    ExternalSystemTaskType.EXECUTE_TASK -> ExternalSystemTaskTypeModel.ExecuteTask
  }
}

internal fun ExternalSystemTaskId.toModel(project: Project): ExternalSystemTaskIdModel {
  // The task id object itself is not sent; the project-scoped ThreadSafeIdHolder service maps it
  // to an id, which is then combined with the system id string and the converted type.
  val id = project.service<ThreadSafeIdHolder>().getId(this)
  return ExternalSystemTaskIdModel(
    projectSystemId.id,
    type.toModel(),
    id
  )
}

/**
 * Returns null for events that are not start, status or finish events, so callers must handle
 * events that have no model form.
 */
internal fun ExternalSystemProgressEvent<*>.toModel(): ExternalSystemTaskExecutionEventModel? {
  // Built before the branch because all three event kinds carry the same display name and event
  // time.
  val descriptorModel = OperationDescriptorModel(descriptor.displayName, descriptor.eventTime)
  return when (this) {
    is ExternalSystemStartEvent -> ExternalSystemStartEventModel(eventId, parentEventId, descriptorModel)
    is ExternalSystemStatusEvent -> ExternalSystemStatusEventModel(eventId, parentEventId, descriptorModel)
    is ExternalSystemFinishEvent -> {
      // Any result other than success, failure or skipped throws NotImplementedError instead of
      // yielding null as unknown event kinds do.
      ExternalSystemFinishEventModel(
        when (operationResult) {
          is SuccessResult -> OperationResultModel.Success
          is FailureResult -> OperationResultModel.Failure
          is SkippedResult -> OperationResultModel.Skipped
          else -> throw NotImplementedError()
        },
        eventId, parentEventId, descriptorModel
      )
    }
    else -> null
  }
}
