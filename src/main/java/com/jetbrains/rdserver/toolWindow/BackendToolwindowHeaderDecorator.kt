/*
 * Gives backend tool windows a decorator whose header never shows: its height is zero, its
 * visibility setter does nothing, and it always reports the header as hidden. It still exposes
 * action groups: the group of its own horizontal toolbar, which is created once with an empty
 * group, and the west group and title actions read from the wrapped tool window at each call.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.wm.impl.InternalDecorator

class BackendToolwindowHeaderDecorator(private val toolWindow: BackendToolWindow) : InternalDecorator() {
  private val toolbar = ActionManager.getInstance().createActionToolbar(
    "BackendToolwindowHeaderDecorator",
    DefaultActionGroup(),
    true)

  override fun getHeaderToolbar(): ActionToolbar = toolbar

  override fun getHeaderHeight(): Int = 0

  override fun setHeaderVisible(value: Boolean) {}

  override fun isHeaderVisible(): Boolean = false

  fun getHeaderToolbarActions(): ActionGroup = toolbar.actionGroup

  fun getHeaderWestToolbarActions(): ActionGroup = toolWindow.westActionGroup

  fun getTitleToolbarActions(): List<AnAction>? = toolWindow.titleActions
}
