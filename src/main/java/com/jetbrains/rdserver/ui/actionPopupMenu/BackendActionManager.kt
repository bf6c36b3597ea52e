/*
 * Replaces the platform's Swing action popup menus for remote client sessions with menus built on
 * the backend and sent to the client. Local sessions, and controller sessions showing the browser
 * link context menu, get the inherited implementation. For other sessions, showing the returned
 * menu either builds a menu model in a coroutine and publishes it to the session's UI automation
 * interaction model, or opens a backend action group popup. A data context supplier set before
 * show is read at show time; otherwise the invoker's data context is used.
 */
package com.jetbrains.rdserver.ui.actionPopupMenu

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionPopupMenu
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionManagerImpl
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.getApplication
import com.jetbrains.ide.model.uiautomation.getUIAutomationInteractionModel
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.BeActionMenu
import com.jetbrains.rdserver.actions.BackendActionConverter
import com.jetbrains.rdserver.actions.BackendActionIdProvider
import com.jetbrains.rdserver.actions.BackendAsyncActionHost
import com.jetbrains.rdserver.actions.dumpUpdateSessionCaches
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.popup.BeActionGroupPopup
import com.jetbrains.rdserver.ui.popup.settings.BeChildPopupBehavior
import java.awt.Component
import java.awt.Point
import java.util.function.Supplier
import javax.swing.JComponent
import javax.swing.JPopupMenu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BackendActionManager(private val coroutineScope: CoroutineScope) : ActionManagerImpl(coroutineScope) {
  override fun createActionPopupMenu(
    place: String,
    group: ActionGroup,
    presentationFactory: PresentationFactory?
  ): ActionPopupMenu {
    // Under the local client id the call goes to the inherited menu with the given presentation
    // factory; otherwise the factory is dropped and the two-argument overload decides again from
    // the current session.
    return when(ClientId.isCurrentlyUnderLocalId) {
      true -> {
        super.createActionPopupMenu(place, group, presentationFactory)
      }

      false -> {
        createActionPopupMenu(place, group)
      }
    }
  }

  override fun createActionPopupMenu(place: String, group: ActionGroup): ActionPopupMenu {
    val session = ClientSessionsUtil.getCurrentSession(getApplication())
    // The browser link context menu place keeps the inherited menu only for a controller session,
    // not for other remote sessions.
    return if (session.isLocal || (session.isController && place == "popup@browser.link.context.menu")) {
      super.createActionPopupMenu(place, group)
    }
    else {
      object : ActionPopupMenu {
        /**
         * Stays null until setDataContext or setTargetComponent runs, in which case show falls
         * back to the invoker's data context.
         */
        var dataProvider: Supplier<out DataContext?>? = null

        @Suppress("IncorrectParentDisposable")
        override fun getComponent(): JPopupMenu {
          return object : JPopupMenu() {
            override fun show(invoker: Component, x: Int, y: Int) {
              // The published-model path needs the registry flag on and an invoker that is not in
              // a modal-window-like context; in any other case the backend popup is shown
              // directly.
              if (Registry.`is`("rdct.new.action.menu") && !ComponentConverterUtil.isComponentInModalWindowLikeContext(invoker)) {
                // Without a point context for the click location nothing is shown at all, neither
                // model nor popup.
                val popupContext = BeBackendContextProvider.getPointContext(session, RelativePoint(invoker, Point(x, y)))
                                   ?: return//cannot process action
                // The client id element makes the update run on behalf of this session, and any
                // modality lets it run even while a modal dialog is open.
                coroutineScope.launch(session.clientId.asContextElement() + Dispatchers.EDT + ModalityState.any().asContextElement()) {
                  val presentationFactory = PresentationFactory()
                  val context = if (dataProvider != null) dataProvider!!.get() else DataManager.getInstance().getDataContext(invoker)
                  val dataContext = Utils.createAsyncDataContext(context!!)
                  val event = createActionEvent(Presentation(), dataContext, place)

                  val converter = BackendAsyncActionHost.getInstance(session).converter
                  val options = BackendActionConverter.Options(true)
                  // The update session evaluates the group with actionFilter, expands its children
                  // and dumps the session caches through the converter; the result is destructured
                  // into the three parts of the expand response.
                  val (presentations, children, inlineActions) = Utils.withSuspendingUpdateSession(event, presentationFactory,
                                                                       { action -> actionFilter(action, converter, options) },
                                                                       {
                                                                         it.expandedChildrenEx(group)
                                                                         it.dumpUpdateSessionCaches(session, converter, options, group)
                                                                       })
                  // If the converter yields no model for the group, the coroutine ends and
                  // contextMenu is left unchanged.
                  val menuModel = converter.createModel(group, options) ?: return@launch
                  val id = BackendActionIdProvider.getId(group, session)
                  // When the group has no id for this session, model is null and null is what gets
                  // set on contextMenu.
                  val model = id?.let {
                    BeActionMenu(
                      menuModel,
                      AsyncActionGroupExpandResponse(presentations, children, inlineActions),
                      place,
                      popupContext
                    )
                  }
                  getUIAutomationInteractionModel(session.getProtocol()).contextMenu.set(model)
                }
              }
              else {
                showBePopup(invoker, x, y)
              }
            }

            private fun showBePopup(invoker: Component, x: Int, y: Int) {
              val context = dataProvider?.get() ?: DataManager.getInstance().getDataContext(invoker)
              // The popup is built from the same group and place and is configured to show child
              // popups on selection.
              val popup = BeActionGroupPopup(session, null, group, context, false, false, false, actionPlace = place)
                .getPopup(BeChildPopupBehavior.ShowOnSelection)

              popup.show(RelativePoint(invoker, Point(x, y)))
            }
          }
        }

        override fun getPlace(): String = place

        override fun getActionGroup(): ActionGroup = group

        /**
         * The data context is taken once, here, so later changes to the component do not reach a
         * menu shown afterwards.
         */
        override fun setTargetComponent(component: JComponent) {
          val dataContext = DataManager.getInstance().getDataContext(component)
          setDataContext { dataContext }
        }

        override fun setDataContext(dataProvider: Supplier<out DataContext?>) {
          this.dataProvider = dataProvider
        }
      }
    }
  }

  /**
   * A popup-kind event with no input event, wrapping the async data context built at show time.
   */
  private fun createActionEvent(presentation: Presentation, dataContext: DataContext, place: String) =
    AnActionEvent.createEvent(dataContext, presentation, place, ActionUiKind.POPUP, null)

  private fun actionFilter(
    action: AnAction,
    converter: BackendActionConverter,
    options: BackendActionConverter.Options,
  ): Boolean {
    // Returns true for actions declared Disabled or FrontendOnly for remote use; every other
    // action gets the converter's isBlocked answer, using the same options that build the menu
    // model.
    val behaviorSpec = ActionRemoteBehaviorSpecification.getActionDeclaredBehavior(action)

    if (behaviorSpec == ActionRemoteBehavior.Disabled) return true
    if (behaviorSpec == ActionRemoteBehavior.FrontendOnly) return true
    return converter.isBlocked(action, options)
  }
}
