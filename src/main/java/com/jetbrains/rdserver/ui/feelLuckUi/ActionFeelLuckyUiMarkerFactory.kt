/*
 * Declares an extension point for factories that build a UI marker for an action running in a
 * client session. The companion asks each registered factory in turn and returns the first
 * non-null marker. Because the first factory that answers wins, registration order decides which
 * marker an action gets. If every factory declines, it throws.
 */
package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName

interface ActionFeelLuckyUiMarkerFactory {
  /**
   * Returning null lets the next registered factory try.
   */
  fun tryCreate(actionId: String, action: AnAction, dataContext: DataContext, session: ClientAppSession): ActionFeelLuckyUiMarker?
  companion object {
    private val EP: ExtensionPointName<ActionFeelLuckyUiMarkerFactory> = ExtensionPointName("com.intellij.rdserver.actionFeelLuckyUiMarkerFactory")

    fun createActionFeelLuckyUiMarker(actionId: String, action: AnAction, dataContext: DataContext, session: ClientAppSession): ActionFeelLuckyUiMarker {
      // The exception message names the action id and runtime class to help trace which action had
      // no matching factory.
      return EP.extensions.firstNotNullOfOrNull { it.tryCreate(actionId, action, dataContext, session) }
             ?: throw Exception("Can not create ActionFeelLuckyUiMarker for action $actionId of type ${action.javaClass.name}")
    }
  }
}
