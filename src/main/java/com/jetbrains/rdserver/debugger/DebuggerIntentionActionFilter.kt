/*
 * Hides the breakpoint remove, disable and edit actions from the backend's gutter intentions,
 * matching each action by its persistent string id; every other gutter action is accepted.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rdserver.ui.intentions.BackendIntentionActionFilter
import com.jetbrains.rdserver.ui.intentions.getPersistentStringId

class DebuggerIntentionActionFilter : BackendIntentionActionFilter {
  companion object {
    /**
     * Membership is an exact string comparison with getPersistentStringId, so case and wording
     * must match.
     */
    private val gutterIntentionsToIgnore = setOf(
      "Remove breakpoint",
      "Disable breakpoint",
      "Edit breakpoint",
    )
  }

  override fun acceptGutterAction(it: IntentionAction, session: ClientProjectSession): Boolean {
    return it.getPersistentStringId() !in gutterIntentionsToIgnore
  }
}
