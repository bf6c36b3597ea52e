/*
 * Builds an action-group list popup whose step comes from a companion factory that runs before the
 * superclass constructor, so the step can use only constructor arguments, not instance fields. The
 * step changes how items run: an action with an id in ActionManagerEx runs through
 * BackendFeelLuckyUiHelper under a marker built from that id, the action, the data context and the
 * session, and any other action runs directly. getPopup then wraps the finished popup in
 * BeListPopupImpl with a BeActionPopupContentProvider, so the constructor's session reaches both
 * the step and that wrapper.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.popup.ActionPopupOptions
import com.intellij.ui.popup.ActionPopupStep
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.PopupFactoryImpl.ActionItem
import com.intellij.ui.popup.PopupFactoryImpl.anyMnemonicsIn
import com.jetbrains.rdserver.ui.feelLuckUi.ActionFeelLuckyUiMarkerFactory
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.popup.settings.BeActionPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BeChildPopupBehavior
import com.jetbrains.rdserver.ui.popup.settings.BeWizardPopupContentProvider
import java.awt.event.InputEvent

class BeActionGroupPopup @JvmOverloads constructor(
  private val session: ClientAppSession,
  title: @NlsContexts.PopupTitle String?,
  actionGroup: ActionGroup, dataContext: DataContext,
  showNumbers: Boolean,
  useAlphaAsNumbers: Boolean,
  showDisabledActions: Boolean,
  honorActionMnemonics: Boolean = false,
  private val disposeCallback: Runnable? = null,
  maxRowCount: Int = -1,
  preselectCondition: Condition<in AnAction>? = null,
  private val actionPlace: String? = null,
  presentationFactory: PresentationFactory = PresentationFactory(),
  autoSelection: Boolean = false,
) : PopupFactoryImpl.ActionGroupPopup(
  null,
  step(
    session,
    title,
    actionGroup,
    dataContext,
    showNumbers,
    useAlphaAsNumbers,
    showDisabledActions,
    honorActionMnemonics,
    preselectCondition,
    actionPlace,
    presentationFactory,
    autoSelection
  ),
  disposeCallback,
  dataContext,
  maxRowCount
) {

  /**
   * Each call builds a new wrapper around this popup, and a null actionPlace becomes
   * ActionPlaces.POPUP for the content provider; the wrapper forwards setFinalRunnable back to
   * this popup, so disposeCallback is installed here.
   */
  fun getPopup(childPopupBehavior: BeChildPopupBehavior): ListPopup = BeListPopupImpl(
    session,
    this,
    BeActionPopupContentProvider(
      session,
      this,
      childPopupBehavior,
      actionPlace ?: ActionPlaces.POPUP
    )
  ).apply { setFinalRunnable(disposeCallback) }

  companion object {
    /**
     * Lives in the companion because it is evaluated inside the superclass constructor call,
     * before this instance exists.
     */
    private fun step(
      session: ClientAppSession,
      title: @NlsContexts.PopupTitle String?,
      actionGroup: ActionGroup,
      dataContext: DataContext,
      showNumbers: Boolean,
      useAlphaAsNumbers: Boolean,
      showDisabledActions: Boolean,
      honorActionMnemonics: Boolean = false,
      preselectCondition: Condition<in AnAction>? = null,
      actionPlace: String? = null,
      presentationFactory: PresentationFactory,
      autoSelection: Boolean = false,
    ): ListPopupStep<*> {
      val popupPlace = ActionPlaces.getPopupPlace(actionPlace)
      val items = ActionPopupStep.createActionItems(actionGroup, dataContext, popupPlace, presentationFactory, ActionPopupOptions.create(showNumbers, useAlphaAsNumbers, showDisabledActions, honorActionMnemonics, -1,
                                                                                                          false, null))
      // The data context supplier always returns the captured context. Mnemonics are enabled when
      // showNumbers is true, or when honorActionMnemonics is true and some item has a mnemonic,
      // because && binds tighter than ||; for example showNumbers=false and
      // honorActionMnemonics=true with one mnemonic item gives true.
      return object : ActionPopupStep(items, title, { dataContext }, popupPlace, presentationFactory,
                                      ActionPopupOptions.forStep(showDisabledActions,
                                                                 showNumbers || honorActionMnemonics && anyMnemonicsIn(items),
                                                                 autoSelection,
                                                                 preselectCondition)
      ) {
        override fun performActionItem(item: ActionItem, e: InputEvent?) {
          val action = item.action
          val actionManager = ActionManagerEx.getInstanceEx()
          // A null id means the action is not registered with the action manager, which selects
          // the plain path below.
          val actionId = actionManager.getId(action)
          // Registered actions run under a UI interaction marker
          if (actionId != null) {
            val marker = ActionFeelLuckyUiMarkerFactory.createActionFeelLuckyUiMarker(
              actionId = actionId,
              action = action,
              dataContext = dataContext,
              session = session
            )
            // The base execution is passed as a lambda so that it runs inside the helper's
            // handling of the marker.
            BackendFeelLuckyUiHelper.getInstance(session).tryExecuteWithUiInteractionMarker(marker) {
              super.performActionItem(item, e)
            }
          }
          else {
            super.performActionItem(item, e)
          }
        }
      }
    }
  }
}
