/*
 * Turns the actions registered on Swing components into remote UI context actions and keeps them
 * up to date. `wrapWithActionBehaviors` chooses where actions are read from, builds
 * `BeContextAction`s from them and, if there are any, wraps the control in a
 * `BeContextActionBehavior`. It also listens for `ACTIONS_MOD_COUNT` changes on the component.
 * Each change is pushed into the application service's shared flow. That flow batches events over
 * 100 ms and rebuilds each affected behavior's action list on the EDT. `convertAction` separately
 * flattens non-popup groups into buttons and separators.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.CustomizedDataContext
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.platform.util.coroutines.flow.debounceBatch
import com.intellij.util.application
import com.intellij.util.ui.EventListeners
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeContextAction
import com.jetbrains.ide.model.uiautomation.BeContextActionBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSeparator
import com.jetbrains.ide.model.uiautomation.GridOrientation
import com.jetbrains.rd.actions.toBeModel
import com.jetbrains.rd.ui.bedsl.actionButton
import com.jetbrains.rd.ui.bedsl.dsl.beInit
import com.jetbrains.rd.ui.util.getContextActionShortcut
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.swing.JComponent

@Service(Service.Level.APP)
class ActionConverterUtil(coroutineScope: CoroutineScope) {
  /**
   * Replay is 0 and the extra buffer is `Int.MAX_VALUE`, so `tryEmit` from the listener does not
   * fail for lack of buffer space.
   */
  private val updateFlow = MutableSharedFlow<UpdateEvent>(0, Int.MAX_VALUE)

  init {
    // Starting undispatched subscribes the collector during `init`, before the constructor
    // returns, so events emitted right after the service is created reach the collector.
    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      updateFlow
        .debounceBatch(UPDATE_DELAY)
        .collect { components ->
          val distinctEvents = components.distinctBy { it.component }
          for ((session, lifetime, _, createActions, beControl) in distinctEvents) {
            // An event can outlive its control when the lifetime ends while the event waits in the
            // batch, so such events are skipped.
            if (lifetime.isNotAlive) continue

            // The rebuild reads actions and mutates the model on the EDT, with the session's
            // client id in the coroutine context.
            withContext(session.clientId.asContextElement() + Dispatchers.EDT) {
              val newActions = createContextActions(session, createActions, lifetime)
              // Clearing before adding replaces the whole list, so actions that have been removed
              // from the component disappear.
              beControl.actions.clear()
              beControl.actions.addAll(newActions)
            }
          }
        }
    }
  }

  companion object {
    private val UPDATE_DELAY = 100.toDuration(DurationUnit.MILLISECONDS)

    private data class UpdateEvent(
      val session: ClientAppSession,
      val lifetime: Lifetime,
      val component: JComponent,
      val createActions: () -> List<AnAction>,
      val beControl: BeContextActionBehavior,
    )

    /**
     * Creates context actions with (optional) shortcuts from given actions
     */
    private fun createContextActions(
      session: ClientAppSession,
      createActions: () -> List<AnAction>,
      lifetime: Lifetime,
    ): List<BeContextAction> =
      createActions()
        .mapNotNull {
          // Actions for which `toBeModel` returns null are dropped rather than failing the whole
          // list.
          val action = toBeModel(it, lifetime, session) ?: return@mapNotNull null
          val shortcuts = it.shortcutSet.getContextActionShortcut()
          BeContextAction(action, shortcuts)
        }

    private fun wrapWithContextActionsBehavior(
      session: ClientAppSession,
      control: BeControl,
      component: JComponent,
      createActions: () -> List<AnAction>,
      lifetime: Lifetime,
    ): BeControl {
      val contextActions = createContextActions(session, createActions, lifetime)

      // With no actions at conversion time the control is returned as is and no listener is
      // registered, so later action changes on that component are not tracked.
      if (contextActions.isEmpty()) {
        return control
      }

      val behavior = BeContextActionBehavior(control)
      behavior.beInit(control)

      behavior.actions.addAll(contextActions)
      subscribeOnActionChanges(session, behavior, component, createActions, lifetime)

      return behavior
    }

    /**
     * Queues a refresh of the context actions whenever the component reports a change of [AnAction.ACTIONS_MOD_COUNT].
     */
    private fun subscribeOnActionChanges(
      session: ClientAppSession,
      beControl: BeContextActionBehavior,
      component: JComponent,
      createActions: () -> List<AnAction>,
      lifetime: Lifetime
    ) {
      // The nested disposable ends with `lifetime`, which removes the property listener together
      // with the control.
      val disposable = lifetime.createNestedDisposable()
      EventListeners.addPropertyChangeListener(component, disposable, AnAction.ACTIONS_MOD_COUNT.toString()) {
        // The companion has no service instance of its own, so the flow is reached through the
        // application-level service.
        application
          .service<ActionConverterUtil>()
          .updateFlow
          .tryEmit(UpdateEvent(session, lifetime, component, createActions, beControl))
      }
    }

    // note: this operation is expensive
    private fun getLocalActionsForComponentAndAncestors(component: JComponent): List<AnAction> =
      UIUtil.uiParents(component, false)
        .filterIsInstance<JComponent>()
        .flatMap { ActionUtil.getActions(it) }

    fun wrapWithActionBehaviors(
      trackOptions: TrackOptions,
      component: JComponent,
      beControl: BeControl,
      lifetime: Lifetime,
    ): BeControl {
      // In the LUX context, actions come from the component and all its UI ancestors, which is
      // costly and is repeated on every rebuild. Otherwise only the component's own actions are
      // used.
      val createActions = when (trackOptions.conversionSettings.conversionContext) {
        BeConversionContext.LUX -> { -> getLocalActionsForComponentAndAncestors(component) }
        else -> { -> ActionUtil.getActions(component) }
      }

      return wrapWithContextActionsBehavior(trackOptions.session, beControl, component, createActions, lifetime)
    }

    /**
     * A non-popup group is expanded recursively into its children, so a group of [A, Separator, B]
     * yields three controls. A separator becomes a horizontal `BeSeparator`, and any other action,
     * including a popup group, becomes one action button.
     */
    internal fun convertAction(
      action: AnAction,
      place: String,
      dataContext: DataContext,
      trackOptions: TrackOptions,
      lifetime: Lifetime,
    ): List<BeControl> =
      if (action is ActionGroup && !action.isPopup) {
        action.getChildren(createEvent(place, dataContext)).flatMap { convertAction(it, place, dataContext, trackOptions, lifetime) }
      } else {
        val currentControl = when (action) {
          is Separator -> BeSeparator(GridOrientation.Horizontal)
          else -> action.actionButton(lifetime = lifetime, session = trackOptions.session)
        }

        listOf(currentControl)
      }


    private fun createDataContext(dataContext: DataContext): DataContext {
      // The snapshot overrides `PROJECT` with the first open project, or null when none is open.
      return CustomizedDataContext.withSnapshot(dataContext) { sink: DataSink ->
        sink.set(CommonDataKeys.PROJECT, ProjectManager.getInstance().openProjects.firstOrNull())
      }
    }

    /**
     * The event is built with a null input event, so only place and data context are available to
     * `getChildren`.
     */
    private fun createEvent(place: String, dataContext: DataContext): AnActionEvent = AnActionEvent.createFromDataContext(place, null, createDataContext(dataContext))
  }
}
