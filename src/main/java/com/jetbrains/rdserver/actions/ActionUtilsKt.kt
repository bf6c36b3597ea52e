package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.UpdateSession
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.InputEventModel
import com.jetbrains.rd.ide.model.MouseEventModel
import com.jetbrains.rd.ide.model.ScreenPointMouseEvent
import com.jetbrains.rd.ide.requests.patchEngineFail
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rdserver.actions.timestamps.EditorTimestamp
import com.jetbrains.rdserver.actions.timestamps.ProjectTimestamp
import java.awt.Component
import java.awt.Rectangle
import java.awt.event.InputEvent
import java.util.function.Supplier
import javax.swing.SwingUtilities

private val logger = Logger.getInstance("#com.jetbrains.rdserver.actions.ActionUtilsKt")

internal fun createInputEvent(inputEventModel: InputEventModel?, component: Component): InputEvent? {
  // A null model or any model that is not a mouse model yields null, so callers get no input
  // event.
  if (inputEventModel !is MouseEventModel) {
    return null
  }

  val point = java.awt.Point(inputEventModel.x, inputEventModel.y)
  // Screen-point events carry screen coordinates, so they are converted in place into the
  // component's coordinate space. Other mouse models keep their x and y unchanged.
  if (inputEventModel is ScreenPointMouseEvent) {
    SwingUtilities.convertPointFromScreen(point, component)
  }

  // The event time is the backend's current clock, not a time sent by the client.
  return ClientMouseEvent(
    component,
    inputEventModel.id,
    System.currentTimeMillis(),
    inputEventModel.modifiers,
    point.x,
    point.y,
    inputEventModel.clickCount,
    false, // todo: what's that and do we need it?
    inputEventModel.button,
    Rectangle(
      inputEventModel.componentRect.x,
      inputEventModel.componentRect.y,
      inputEventModel.componentRect.width,
      inputEventModel.componentRect.height
    )
  )
}

internal fun createDataContext(session: ClientAppSession, actionId: String, protocolTimestampSet: ActionTimestampSetModel): DataContext {
  val requestTimestampSet = createSetFromModel(protocolTimestampSet)
  // The editor comes from the editor timestamp's data. It is null when that timestamp is absent,
  // and the null is still passed to the builder.
  val editor = requestTimestampSet.getTimestamp(EditorTimestamp.NAME)?.data

  val builder = SimpleDataContext.builder()
  builder.add(PlatformDataKeys.EDITOR, editor)

  for ((key, data) in requestTimestampSet.allTimestamps) {
    // Timestamps with no data add nothing. Every other timestamp is exposed under a data key made
    // from its own name.
    val value = data.data ?: continue
    builder.add(DataKey.create(key), value)
  }

  builder.add(BackendDataKeys.APP_SESSION, session)

  val projectId = requestTimestampSet.getTimestamp(ProjectTimestamp.NAME)?.projectId
  // The session and project keys are added only when the project timestamp has an id. The project
  // falls back to the editor's project when no project session is found.
  if (projectId != null) {
    val projectSession = session.getProjectSession(projectId)
    builder.add(BackendDataKeys.PROJECT_SESSION, projectSession)
    val project = projectSession?.project ?: editor?.project
    builder.add(CommonDataKeys.PROJECT, project)
  }

  val result = builder.build()

  // This set is rebuilt from the finished context. Comparing it with the request set shows what
  // the client claimed against what the backend actually resolved.
  val actualTimestampSet = createSetFromDataContext(result)

  validateTimestampSet(session, actionId, requestTimestampSet, actualTimestampSet)

  return BackendActionDataContext.create(session, requestTimestampSet, actualTimestampSet)
}

private fun validateTimestampSet(
  session: ClientAppSession,
  actionId: String,
  requestTimestampSet: ActionTimestampSet,
  actualTimestampSet: ActionTimestampSet,
) {
  // Every registered validator runs in turn, and a null result means that validator has no
  // opinion. Failure and RetryRequest are both traced and then passed to patchEngineFail, while
  // Success does nothing.
  for (validator in BackendActionTimestampValidator.EP.extensions) {
    val result = validator.validate(session, actionId, requestTimestampSet, actualTimestampSet) ?: continue
    when (result) {
      is TimestampUpgradeResult.Failure -> {
        logger.trace { "Timestamp upgrade failed: ${result.message}" }
        patchEngineFail(result.message)
      }
      is TimestampUpgradeResult.RetryRequest -> {
        logger.trace { "Timestamp upgrade required a retry: ${result.message}" }
        patchEngineFail(result.message)
      }
      is TimestampUpgradeResult.Success -> {
        /* OK */
      }
    }
  }
}

private fun createSetFromModel(protocolTimestampSet: ActionTimestampSetModel): ActionTimestampSet {
  // Provider sets are folded into EMPTY in extension-list order. With no providers registered, the
  // result stays EMPTY.
  var resultSet = ActionTimestampSet.EMPTY
  for (provider in BackendActionTimestampProvider.EP.extensionList) {
    resultSet = resultSet.merge(provider.createSet(protocolTimestampSet))
  }
  return resultSet
}

private fun createSetFromDataContext(dataContext: DataContext): ActionTimestampSet {
  var resultSet = ActionTimestampSet.EMPTY
  for (provider in BackendActionTimestampProvider.EP.extensionList) {
    resultSet = resultSet.merge(provider.createSet(dataContext))
  }
  return resultSet
}

fun initUpdateSessionIfNeededLazily(actionEvent: AnActionEvent) {
  // Only an empty session is replaced, so a session that was already initialized is kept.
  if (actionEvent.updateSession != UpdateSession.EMPTY) return
  val delegate = lazy {
    // Cancel the laziness once first method is called on update session.
    actionEvent.updateSession = UpdateSession.EMPTY
    Utils.initUpdateSession(actionEvent)
    actionEvent.updateSession
  }

  // Every method forwards to the lazily built real session. The lazy block runs once, on the first
  // call to any of these methods, and later calls reuse that session.
  actionEvent.updateSession = object : UpdateSession {
    override fun expandedChildren(actionGroup: ActionGroup) = delegate.value.expandedChildren(actionGroup)
    override fun children(actionGroup: ActionGroup) = delegate.value.children(actionGroup)
    override fun presentation(action: AnAction) = delegate.value.presentation(action)
    override fun <T : Any> sharedData(key: Key<T>, supplier: Supplier<out T>) = delegate.value.sharedData(key, supplier)
    override fun <T : Any> compute(action: Any, operationName: String, actionUpdateThread: ActionUpdateThread, supplier: Supplier<out T>): T = delegate.value.compute(action, operationName, actionUpdateThread, supplier)
  }
}
