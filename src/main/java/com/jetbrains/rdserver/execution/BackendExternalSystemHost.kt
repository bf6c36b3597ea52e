/*
 * Relays external-system task activity from the backend to one remote client session through the
 * protocol model, and lets that client stop a running task. At construction it switches to the UI
 * thread under the service lifetime, makes sure the model extension exists, then registers two
 * listeners with this service as their disposable parent. The first listener forwards build events
 * from the run-configuration view manager. The second forwards task start, output, end, result and
 * status events from the global progress notification manager. Both listeners share a weak map
 * that marks test-run task ids, so build events for those tasks are not relayed.
 */
package com.jetbrains.rdserver.execution

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.StartBuildEvent
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemTaskExecutionEvent
import com.intellij.openapi.externalSystem.service.execution.DefaultExternalSystemExecutionConsoleManager
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemProcessHandler
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfigurationViewManager
import com.intellij.openapi.externalSystem.service.internal.ExternalSystemProcessingManager
import com.intellij.openapi.externalSystem.service.notification.ExternalSystemProgressNotificationManager
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.rd.util.launchOnUi
import com.jetbrains.rd.ide.model.OnCancelArgs
import com.jetbrains.rd.ide.model.OnEndArgs
import com.jetbrains.rd.ide.model.OnFailureArgs
import com.jetbrains.rd.ide.model.OnStatusChangeArgs
import com.jetbrains.rd.ide.model.OnStatusChangeArgs2
import com.jetbrains.rd.ide.model.OnSuccessArgs
import com.jetbrains.rd.ide.model.OnTaskOutputArgs
import com.jetbrains.rd.ide.model.cWMExternalSystemModel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rdserver.build.toProtocolModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import java.util.WeakHashMap

class BackendExternalSystemHost(private val session: ClientProjectSession) : LifetimedService() {

  /**
   * A task id is stored here with true once its console manager proves it is a test run; only true
   * entries matter, and weak keys let ids drop out once nothing else holds them.
   */
  private val isTest = WeakHashMap<ExternalSystemTaskId, Boolean>()

  init {
    serviceLifetime.launchOnUi {
      // make sure the model extension exists before subscribing
      session.protocolModel.cWMExternalSystemModel
      subscribe()
    }
  }

  private fun subscribe() {
    val consoleManager = session.project.service<ExternalSystemRunConfigurationViewManager>()
    consoleManager.addListener({ buildId, eventId ->
      if (buildId !is ExternalSystemTaskId) return@addListener

      // Once a task is known to be a test run, every later build event for it is dropped before
      // any other lookup.
      if (isTest[buildId] == true) return@addListener

      if (eventId is StartBuildEvent) {
        // Only a start event carries a descriptor from which the task can be reached. If the
        // descriptor is not a DefaultBuildDescriptor or its handler is not an
        // ExternalSystemProcessHandler, the task stays unclassified and its events are forwarded.
        // The start event of a test task is itself not forwarded.
        val processHandler = ((eventId.buildDescriptor as? DefaultBuildDescriptor)?.processHandler as? ExternalSystemProcessHandler)
        val task = processHandler?.task
        if (task != null && isTestExternalSystemTask(task)) {
          isTest[buildId] = true
          return@addListener
        }
      }

      session.protocolModel.cWMExternalSystemModel.onStatusChangeBuild.fire(
        OnStatusChangeArgs2(eventId.toProtocolModel(session.project, buildId), buildId.toModel(session.project))
      )
    }, this)
    service<ExternalSystemProgressNotificationManager>().addNotificationListener(object : ExternalSystemTaskNotificationListener {
      override fun onStart(projectPath: String, id: ExternalSystemTaskId) {
        val model = session.protocolModel.cWMExternalSystemModel
        val mid = id.toModel(session.project)
        // A stop request is accepted only when it names this task and the session has full run
        // access; returning true ends the subscription and false keeps it. A task that never gets
        // a matching stop keeps its subscription until the service lifetime ends.
        model.stopTask.adviseUntil(serviceLifetime) { taskId ->
          if (mid.id == taskId && ClientPermissionManager.getInstance(session).runAccess == RunAccessLevel.FullAccess) {
            val manager = ExternalSystemProcessingManager.getInstance()
            manager.findTask(id)?.cancel()
            return@adviseUntil true
          }
          false
        }
      }

      override fun onTaskOutput(id: ExternalSystemTaskId, text: String, processOutputType: ProcessOutputType) {
        session.protocolModel.cWMExternalSystemModel.onTaskOutput.fire(OnTaskOutputArgs(text, processOutputType.isStdout, id.toModel(session.project)))
      }

      override fun onEnd(projectPath: String, id: ExternalSystemTaskId) {
        session.protocolModel.cWMExternalSystemModel.onEnd.fire(OnEndArgs(id.toModel(session.project)))
      }

      override fun onSuccess(projectPath: String, id: ExternalSystemTaskId) {
        session.protocolModel.cWMExternalSystemModel.onSuccess.fire(OnSuccessArgs(id.toModel(session.project)))
      }

      override fun onFailure(projectPath: String, id: ExternalSystemTaskId, exception: Exception) {
        // A null exception message is sent as an empty string.
        session.protocolModel.cWMExternalSystemModel.onFailure.fire(OnFailureArgs(exception.message ?: "", id.toModel(session.project)))
      }

      override fun onCancel(projectPath: String, id: ExternalSystemTaskId) {
        session.protocolModel.cWMExternalSystemModel.onCancel.fire(OnCancelArgs(id.toModel(session.project)))
      }

      override fun onStatusChange(event: ExternalSystemTaskNotificationEvent) {
        if (event is ExternalSystemTaskExecutionEvent) {
          val buildEvent = event.progressEvent
          // Progress events with no protocol counterpart map to null and are not sent.
          val protocolEvent = buildEvent.toModel()
          if (protocolEvent != null) {
            session.protocolModel.cWMExternalSystemModel.onStatusChange.fire(OnStatusChangeArgs(protocolEvent, event.id.toModel(session.project)))
          }
        }
      }
    }, this)
  }
}

/**
 * A task counts as a test run when its console manager is anything other than the default
 * external-system one.
 */
private fun isTestExternalSystemTask(task: ExternalSystemTask): Boolean {
  return ExternalSystemUtil.getConsoleManagerFor(task) !is DefaultExternalSystemExecutionConsoleManager
}
