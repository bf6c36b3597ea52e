/*
 * Copies an updated event presentation back into the original presentation on the UI thread, then
 * refreshes the action's custom component.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class UpdateActionLauncher(
  private val originalPresentation: Presentation,
  private val eventCopy: AnActionEvent,
  private val host: BackendAsyncActionHost,
  private val action: AnAction,
) {
  /**
   * Returns the launched Job so the caller can track or cancel the update.
   */
  suspend operator fun invoke(scope: CoroutineScope): Job =
    scope.launch(Dispatchers.EDT + ModalityState.any().asContextElement() + ClientId.coroutineContext()) {
      // Passes the original's current custom component into the copy so it carries over.
      originalPresentation.copyFrom(
        eventCopy.presentation,
        BackendAsyncActionHost.getCustomComponent(originalPresentation),
        true,
      )
      // Runs after the copy so the custom component update sees the new presentation and the event
      // copy's data context.
      host.updateCustomComponent(action, originalPresentation, eventCopy.dataContext)
    }
}
