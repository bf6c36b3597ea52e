/*
 * Serves one client session's action requests. Each request names an action or group and carries
 * timestamps, from which the host rebuilds the data context. The host then runs the update, child
 * listing, expansion or rearrangement inside a suspending update session. That session's filter
 * drops actions that are disabled, frontend-only or blocked by the converter. Presentations kept
 * in the field carry from one update request to the next, and the listener routes the protocol's
 * four calls to the session's single host.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent
import kotlinx.coroutines.coroutineScope

/**
 * Updates, expands and rearranges actions on the client's request, each in the data context rebuilt from
 * the timestamps the client sent with it.
 */
class BackendAsyncActionHost(val session: ClientAppSession) {
  /**
   * The filter and the building of child models both use this converter with the same options, so
   * both apply the same blocking rules.
   */
  val converter = BackendActionConverter(session)
  val options = BackendActionConverter.Options(true)

  /** Keeps each action's presentation between updates, with its custom component. */
  private val presentations = BackendPresentationFactory()

  /** True for actions that are not updated here and not shown to the client. */
  fun actionFilter(action: AnAction): Boolean {
    val behavior = ActionRemoteBehaviorSpecification.getActionDeclaredBehavior(action)
    return behavior == ActionRemoteBehavior.Disabled || behavior == ActionRemoteBehavior.FrontendOnly || converter.isBlocked(action, options)
  }

  /**
   * Looks in the global action manager first, then among this session's dynamic actions. An
   * unknown id fails the request with IllegalArgumentException.
   */
  private fun findAction(actionId: String): AnAction =
    ActionManager.getInstance().getAction(actionId) ?: session.service<DynamicActionsIdHolder>().getActionById(actionId)
    ?: throw IllegalArgumentException("Action '$actionId' is not found")

  /**
   * Same lookup, but the action found must also be a group, or the request fails.
   */
  private fun findGroup(actionId: String): ActionGroup =
    findAction(actionId) as? ActionGroup ?: throw IllegalArgumentException("Action '$actionId' is not a group")

  private suspend fun <T> withUpdateSession(actionId: String, place: String, timestamps: ActionTimestampSetModel, presentation: Presentation,
                                            block: suspend (AnActionEvent, SuspendingUpdateSession) -> T): T {
    // The data context comes from the client's timestamps, not from a host component. The event
    // has no input event and no UI kind.
    val event = AnActionEvent.createEvent(createDataContext(session, actionId, timestamps), presentation, place, ActionUiKind.NONE, null)
    // Each call gets a new presentation factory, so presentations made inside the session do not
    // carry over to later requests. Only those kept in presentations do.
    return Utils.withSuspendingUpdateSession(event, PresentationFactory(), ::actionFilter) { block(event, it) }
  }

  suspend fun updateAction(request: AsyncActionUpdateRequest): PresentationModel {
    val action = findAction(request.actionId)
    // The kept presentation is the one returned. The session itself runs on a clone of it, and the
    // launcher gets both.
    val original = presentations.getPresentation(action)
    withUpdateSession(request.actionId, request.place, request.timestampSetModel, original.clone()) { event, updateSession ->
      val eventCopy = event.withPresentation(updateSession.presentationEx(action))
      // The launcher receives the session's own presentation of the action rather than the clone.
      coroutineScope { UpdateActionLauncher(original, eventCopy, this@BackendAsyncActionHost, action)(this) }
    }
    // The model is built from the kept presentation only after the whole session has finished.
    return original.toModel(action, session)
  }

  suspend fun getChildren(request: AsyncActionUpdateRequest): List<ActionRegistrationModel> {
    val group = findGroup(request.actionId)
    // The group's direct children as the session sees them. Children for which the converter gives
    // no model are dropped by mapNotNull.
    val children = withUpdateSession(request.actionId, request.place, request.timestampSetModel, Presentation()) { _, s -> s.childrenEx(group) }
    return children.mapNotNull { converter.createModel(it, options) }
  }

  suspend fun expandGroup(request: AsyncActionUpdateRequest): AsyncActionGroupExpandResponse {
    val group = findGroup(request.actionId)
    // The session yields three lists that go into the response unchanged: presentations, children
    // and inline actions.
    val (presentations, children, inlineActions) =
      withUpdateSession(request.actionId, request.place, request.timestampSetModel, Presentation()) { _, s -> expandGroupSession(s, group) }
    return AsyncActionGroupExpandResponse(presentations, children, inlineActions)
  }

  /** The group's visible actions as the promoters order them; an empty answer when an interceptor refuses the update. */
  suspend fun rearrangeActions(request: AsyncActionRearrangeRequest): AsyncActionGroupExpandResponse {
    val group = findGroup(request.groupId)
    val result = withUpdateSession(request.groupId, request.place, request.timestampSetModel, Presentation()) { event, s ->
      val actions = s.expandedChildrenEx(group)
      // The runner orders the session's expanded children within the event's rebuilt data context.
      coroutineScope { RearrangeActionsRunner(actions, event.dataContext, request, this@BackendAsyncActionHost)(this, s) }
    } ?: return AsyncActionGroupExpandResponse(emptyList(), emptyList(), emptyList())
    return AsyncActionGroupExpandResponse(result.first, result.second, result.third)
  }

  /** Gives a custom-component action its component (made once, inside a toolbar that answers the context) and updates it. */
  fun updateCustomComponent(action: AnAction, presentation: Presentation, dataContext: DataContext) {
    if (action !is CustomComponentAction) return
    // A component already stored in the presentation is reused. Otherwise one is created, placed
    // in a toolbar that answers data requests with the given context, and stored under
    // CUSTOM_COMPONENT so later calls find it.
    val component = getCustomComponent(presentation) ?: action.createCustomComponent(presentation, PLACE).also {
      FakeCustomComponentToolbar(PLACE, dataContext).add(it)
      presentation.putClientProperty(Presentation.CUSTOM_COMPONENT, it)
    }
    (component.parent as? FakeCustomComponentToolbar)?.dataContext = dataContext
    action.updateCustomComponent(component, presentation)
  }

  /**
   * Runs when the protocol extension is created. It binds the model's four suspending calls to
   * this session's host and ignores the handler's lifetime argument.
   */
  class MyListener : RootExtListener<AsyncActionsModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: AsyncActionsModel) {
      val host = getInstance(session)
      model.updateAction.setSuspend { _, request -> host.updateAction(request) }
      model.getChildren.setSuspend { _, request -> host.getChildren(request) }
      model.expandGroup.setSuspend { _, request -> host.expandGroup(request) }
      model.rearrangeActions.setSuspend { _, request -> host.rearrangeActions(request) }
    }
  }

  companion object {
    private const val PLACE = "BackendAsyncActionHost"

    /**
     * One host per client session, obtained as a session service.
     */
    fun getInstance(session: ClientAppSession): BackendAsyncActionHost = session.service()

    fun getCustomComponent(presentation: Presentation): JComponent? = presentation.getClientProperty(Presentation.CUSTOM_COMPONENT) as? JComponent
  }
}
