/*
 * Converts action toolbars and action groups into toolbar models. A toolbar whose place is
 * "DiffToolbar" is first tried as a direct-transfer model. Any other toolbar, and any diff toolbar
 * whose transfer yields null, becomes a BeIdeToolbar backed by the registered model of its action
 * group. createBeToolbar builds a BeToolbar from already converted actions.
 * handleDynamicActionGroup replaces a popup group with a group that, when performed, clicks a
 * hidden button for the original group.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeDock
import com.jetbrains.ide.model.uiautomation.BeIdeToolbar
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.ide.model.uiautomation.BeToolbar
import com.jetbrains.ide.model.uiautomation.ToolbarStyle
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ui.bedsl.dsl.spacer
import com.jetbrains.rd.ui.bindable.ExtensionStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.actions.BackendActionsRegistrationHost
import com.jetbrains.rdserver.actions.ClientMouseEvent
import com.jetbrains.rdserver.ui.contextProviders.BeBackendCustomContextProvider
import com.jetbrains.rdserver.ui.converters.utils.ActionConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.getControlOrDataId
import java.awt.Component
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.SwingConstants

class ActionToolbarConverter : RdConverter<ActionToolbar> {
  override fun convert(component: ActionToolbar, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // The converter requires an ActionToolbarImpl; the cast throws for any other ActionToolbar
    // implementation.
    val actionToolbarImpl = component as ActionToolbarImpl

    if (isLuxifiedToolbar(actionToolbarImpl.place)) {
      // Diff toolbars are transferred directly; fall back to the action group model if that fails
      val model = (component as Component).toDirectTransferModel(trackOptions, lifetime)
      if (model != null) return model
    }
    return getToolbarFromActionGroup(actionToolbarImpl, trackOptions, lifetime)
  }

  private fun getToolbarFromActionGroup(toolbar: ActionToolbarImpl, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // A vertical toolbar docks LEFT; any other orientation docks TOP.
    val dock = if (toolbar.orientation == SwingConstants.VERTICAL) BeDock.LEFT else BeDock.TOP
    val group: ActionGroup = toolbar.actionGroup
    // If the session has no registration host, or the group gets no model, an empty spacer takes
    // the toolbar's place.
    val actionModel = BackendActionsRegistrationHost.getInstance(trackOptions.session)?.createModel(group, true) ?:
    return spacer()

    val actionToolbarModel = BeIdeToolbar(dock, BeBackendIdeAction(actionModel))

    actionToolbarModel.place.set(toolbar.place)
    // Registered for the toolbar's target component for the length of the lifetime. The callback
    // stores the received control's control-or-data id as the toolbar's target.
    ExtensionStorage.getInstance(trackOptions.session).registerConverterExtension(lifetime, toolbar.targetComponent) { bc, _ -> actionToolbarModel.target.set(bc.getControlOrDataId()) }
    return actionToolbarModel
  }

  /**
   * Only the exact place string "DiffToolbar" is transferred directly.
   */
  private fun isLuxifiedToolbar(place: String): Boolean = place == "DiffToolbar"
}

/**
 * The group's actions are converted once, against the data context of dataContextComponent. All of
 * them go into primaryLeftItems, behind an empty spacer, with the dock chosen by isVertical.
 */
fun createBeToolbar(
  group: ActionGroup,
  place: String,
  dataContextComponent: JComponent,
  isVertical: Boolean,
  trackOptions: TrackOptions,
  lifetime: Lifetime,
  toolbarStyle: ToolbarStyle = ToolbarStyle.DEFAULT
) : BeToolbar {

  val dataContext = DataManager.getInstance().getDataContext(dataContextComponent)
  val beActions = ActionConverterUtil.convertAction(group,  place, dataContext, trackOptions, lifetime)

  val beToolbar = BeToolbar(BeSpacer(), if(isVertical) BeDock.LEFT else BeDock.TOP, toolbarStyle)
  beToolbar.primaryLeftItems.set(beActions)

  beToolbar.place.set(place)
  return beToolbar
}
/**
 * Only popup ActionGroups that are not DefaultActionGroups are wrapped. The wrapper copies the
 * text with mnemonic, the description and the icon from the template presentation.
 */
fun handleDynamicActionGroup(group: AnAction): AnAction {
  if (group is ActionGroup && group !is DefaultActionGroup && group.isPopup) {
    return object : ActionGroup(group.templatePresentation.textWithMnemonic, group.templatePresentation.description,
      group.templatePresentation.icon) {
      init {
        // Marked as a popup group that is also performed, so activating it calls actionPerformed
        // below instead of expanding children.
        templatePresentation.isPopupGroup = true
        templatePresentation.isPerformGroup = true
      }

      override fun getChildren(e: AnActionEvent?): Array<AnAction> {
        /* Children are not provided here; the group is shown by clicking a button for the original group */
        return emptyArray()
      }

      override fun actionPerformed(e: AnActionEvent) {
        // A fresh button for the original group is built with the event's presentation and place
        // and an empty size. It is marked as showing so that clicking it is treated like a click
        // on a visible button.
        val button = ActionButton(group, e.presentation, e.place, Dimension())
        UIUtil.markAsShowing(button, true)

        button.apply {
          /* The popup is placed at the bottom-left corner of the component rectangle reported by the client event,
           * if there is one */
          BeBackendCustomContextProvider.setPopupContext(this,
            (e.inputEvent as? ClientMouseEvent)?.componentRect?.let {
              // Example: a component rect at x=100, y=40 with height 20 gives the point (100, 60).
              // Without a ClientMouseEvent or its rect, a null context is set.
              BePopupPositionScreenPointContext(it.x, it.y + it.height)
            }
          )
          // Clicking the button performs the original group, which opens its popup with the
          // context set above.
          click()
        }
      }
    }
  }
  // All other actions are returned unchanged.
  return group
}
