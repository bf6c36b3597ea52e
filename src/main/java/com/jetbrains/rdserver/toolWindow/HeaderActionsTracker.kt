/*
 * Mirrors a tool window's header actions into its remote model. A boolean property follows whether
 * the model's window state is anything but Hidden, and each change of it opens a nested lifetime
 * and schedules a rebuild through invokeLater. While the window is visible, the action lists are
 * read from the decorator. While it is hidden, the two header toolbars are cleared. Converted
 * actions are tied to the nested lifetime, which ends when visibility changes again.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.client.ClientAppSession
import com.intellij.toolWindow.InternalDecoratorImpl
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.BeIdeaToolWindow
import com.jetbrains.rd.ui.bindable.BeActionManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.valueOrDefault

internal class HeaderActionsTracker(
    session: ClientAppSession,
    val windowModel: BeIdeaToolWindow,
    val entry: RemoteToolWindowEntry
) {
    private val actionManager: BeActionManager = BeActionManager.getInstance(session)

    private val isActive = Property<Boolean>(false)

    init {
        // Keeps isActive in sync for the entry's lifetime; a state with no value counts as Hidden.
        windowModel.toolWindow.state.flowInto(entry.lifetime, isActive) {
            isContentVisible()
        }

        // Seeds isActive from the current state before view subscribes, so the first callback sees
        // the real visibility.
        isActive.set(isContentVisible())
        isActive.view(entry.lifetime) { actionsLifetime, active ->
            invokeLater {
                update(actionsLifetime, active)
            }
        }
    }

    private fun isContentVisible(): Boolean {
        return windowModel.toolWindow.state.valueOrDefault(BeToolWindowState.Hidden) != BeToolWindowState.Hidden
    }

    private fun update(actionsLifetime: Lifetime, active: Boolean) {
        // The lifetime is checked again because invokeLater runs later, and a visibility flip in
        // between ends this lifetime.
        if (active && actionsLifetime.isAlive) {
            val decorator = entry.toolWindow.decorator
            if (decorator is InternalDecoratorImpl) {
                windowModel.headerToolbar.set(convertHeaderToolbar(decorator.headerToolbarActions, actionsLifetime))
                windowModel.headerToolbarWest.set(convertHeaderToolbar(decorator.tabToolbarActions, actionsLifetime))
            } else if (decorator is BackendToolwindowHeaderDecorator) {
                windowModel.headerToolbar.set(convertHeaderToolbar(decorator.getHeaderToolbarActions(), actionsLifetime))
                windowModel.headerToolbarWest.set(convertHeaderToolbar(decorator.getHeaderWestToolbarActions(), actionsLifetime))
                // Title actions are replaced only when the decorator returns a non-null list;
                // otherwise the previous ones stay.
                decorator.getTitleToolbarActions()?.let { titleActions ->
                    windowModel.titleActions.set(titleActions.mapNotNull { actionManager.getBeAction(actionsLifetime, it) })
                }
            }
            // Runs for either decorator kind; a null decoration yields an empty gear list.
            windowModel.additionalGearActions.set(convertHeaderToolbar(entry.toolWindow.decoration?.actionGroup, actionsLifetime))
        } else {
            // Only the two header toolbars are cleared; titleActions and additionalGearActions
            // keep their last values.
            windowModel.headerToolbar.set(emptyList())
            windowModel.headerToolbarWest.set(emptyList())
        }
    }

    private fun convertHeaderToolbar(group: ActionGroup?, lifetime: Lifetime): List<BeBackendIdeAction> {
        // Default groups expose their children directly; other groups are asked without an event
        val children = (group as? DefaultActionGroup)?.getChildren(ActionManager.getInstance())
                       ?: group?.getChildren(null)
                       ?: return emptyList()
        // Actions for which getBeAction returns null are left out.
        return children.mapNotNull { actionManager.getBeAction(lifetime, it) }
    }
}
