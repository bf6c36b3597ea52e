package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeDock
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.ide.model.uiautomation.BeToolbar
import com.jetbrains.ide.model.uiautomation.ToolbarStyle
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.actions.ClientMouseEvent
import com.jetbrains.rdserver.ui.contextProviders.BeBackendCustomContextProvider
import com.jetbrains.rdserver.ui.converters.utils.ActionConverterUtil
import java.awt.Dimension
import javax.swing.JComponent

/**
 * Builds a toolbar whose items are the converted children of the group, resolved against the data
 * context of the given component; a vertical toolbar docks left, otherwise it docks top.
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
  // All converted actions go into the primary left slot; nothing is placed in other slots here.
  beToolbar.primaryLeftItems.set(beActions)

  beToolbar.place.set(place)
  return beToolbar
}
/**
 * Only popup action groups that are not DefaultActionGroup are wrapped; any other action is
 * returned unchanged.
 */
fun handleDynamicActionGroup(group: AnAction): AnAction {
  if (group is ActionGroup && group !is DefaultActionGroup && group.isPopup) {
    return object : ActionGroup(group.templatePresentation.textWithMnemonic, group.templatePresentation.description,
      group.templatePresentation.icon) {
      init {
        templatePresentation.isPopupGroup = true
        templatePresentation.isPerformGroup = true
      }

      /**
       * Returning no children keeps the wrapped group's own children from being expanded here;
       * they are reached only through the button click.
       */
      override fun getChildren(e: AnActionEvent?): Array<AnAction> {
        /* Children are not provided here; the group is shown by clicking a button for the original group */
        return emptyArray()
      }

      override fun actionPerformed(e: AnActionEvent) {
        // A throwaway button for the wrapped group is created so its normal click path opens the
        // popup; it is marked as showing because it is never added to a visible hierarchy.
        val button = ActionButton(group, e.presentation, e.place, Dimension())
        UIUtil.markAsShowing(button, true)

        button.apply {
          /* The popup is placed at the bottom-left corner of the component rectangle reported by the client event,
           * if there is one */
          BeBackendCustomContextProvider.setPopupContext(this,
            (e.inputEvent as? ClientMouseEvent)?.componentRect?.let {
              // For a rect at x 10, y 20, height 30, the popup point is (10, 50); without a client
              // mouse event no position is set.
              BePopupPositionScreenPointContext(it.x, it.y + it.height)
            }
          )
          click()
        }
      }
    }
  }
  return group
}
