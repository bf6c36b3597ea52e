package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeDock
import com.jetbrains.ide.model.uiautomation.BeIdeToolbar
import com.jetbrains.rd.ui.bedsl.dsl.spacer
import com.jetbrains.rd.ui.bindable.ExtensionStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.actions.BackendActionsRegistrationHost
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.getControlOrDataId

import java.awt.Component

import javax.swing.SwingConstants

class ActionToolbarConverter : RdConverter<ActionToolbar> {
  override fun convert(component: ActionToolbar, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // Assumes every ActionToolbar passed here is an ActionToolbarImpl; any other implementation
    // throws ClassCastException.
    val actionToolbarImpl = component as ActionToolbarImpl

    if (isLuxifiedToolbar(actionToolbarImpl.place)) {
      // Diff toolbars are transferred directly; fall back to the action group model if that fails
      val model = (component as Component).toDirectTransferModel(trackOptions, lifetime)
      // A null model means direct transfer failed, so conversion continues with the action group.
      if (model != null) return model
    }
    return getToolbarFromActionGroup(actionToolbarImpl, trackOptions, lifetime)
  }

  private fun getToolbarFromActionGroup(toolbar: ActionToolbarImpl, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // Vertical toolbars dock to the left, every other orientation docks to the top.
    val dock = if (toolbar.orientation == SwingConstants.VERTICAL) BeDock.LEFT else BeDock.TOP
    val group: ActionGroup = toolbar.actionGroup
    // Without an actions registration host for the session, or a model for the group, an empty
    // spacer stands in for the toolbar.
    val actionModel = BackendActionsRegistrationHost.getInstance(trackOptions.session)?.createModel(group, true) ?:
    return spacer()

    val actionToolbarModel = BeIdeToolbar(dock, BeBackendIdeAction(actionModel))

    actionToolbarModel.place.set(toolbar.place)
    // Once the toolbar's target component is converted, its control or data id is stored as the
    // toolbar target so actions run in that context.
    ExtensionStorage.getInstance(trackOptions.session).registerConverterExtension(lifetime, toolbar.targetComponent) { bc, _ -> actionToolbarModel.target.set(bc.getControlOrDataId()) }
    return actionToolbarModel
  }

  /**
   * Only toolbars whose place is exactly "DiffToolbar" try direct transfer.
   */
  private fun isLuxifiedToolbar(place: String): Boolean = place == "DiffToolbar"
}
